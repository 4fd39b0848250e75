/*
 * Invoking this route renders SetupScreen with the held controller; the animation scope and back
 * stack entry are never read.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SetupScreenRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) { SetupScreen(nav) } }
