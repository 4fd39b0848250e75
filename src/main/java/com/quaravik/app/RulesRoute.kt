/*
 * Renders RulesScreen with the navigation controller and the scope and id arguments from the
 * back-stack entry.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class RulesRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each argument falls back to an empty string on its own. For example, if scope is present
        // and id is absent, the screen gets (scope, "").
        val scope = entry.arguments?.getString("scope") ?: ""
        val id = entry.arguments?.getString("id") ?: ""
        RulesScreen(nav, scope, id)
    }
}
