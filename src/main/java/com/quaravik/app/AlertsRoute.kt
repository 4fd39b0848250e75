/*
 * Composable invoke operator that renders AlertsScreen with the stored navigation controller.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * The controller is captured at construction, so callers supply only the scope and back-stack
 * entry.
 */
internal class AlertsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        AlertsScreen(nav)
    }
}
