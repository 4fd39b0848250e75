/*
 * Renders ScheduleDetailScreen with the navigation controller and the id argument from the
 * back-stack entry.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ScheduleDetailRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle or id key gives an empty string, so the screen never receives null.
        val id = entry.arguments?.getString("id") ?: ""
        ScheduleDetailScreen(nav, id)
    }
}
