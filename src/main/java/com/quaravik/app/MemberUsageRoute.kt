/*
 * Reads the id argument, defaulting to an empty string when absent, and shows MemberUsageScreen
 * for that id with the held controller.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class MemberUsageRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) { val id = e.arguments?.getString("id").orEmpty(); MemberUsageScreen(nav, id) } }
