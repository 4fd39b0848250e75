/*
 * The invoke operator discards both parameters and renders AssignDevicesWizard with the stored
 * NavHostController, so the wizard drives its own navigation.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AssignDevicesWizardRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) { AssignDevicesWizard(nav) } }
