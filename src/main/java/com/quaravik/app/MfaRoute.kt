/*
 * Renders MfaScreen with the navigation controller and two arguments read from the back-stack
 * entry.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MfaRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle or token key gives an empty token rather than null.
        val token = entry.arguments?.getString("token") ?: ""
        // If the type argument is absent, the screen receives "TOTP".
        val type = entry.arguments?.getString("type") ?: "TOTP"
        MfaScreen(nav, token, type)
    }
}
