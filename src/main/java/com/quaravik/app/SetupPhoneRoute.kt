/*
 * Reads the mid argument, falling back to an empty string when the bundle or key is missing, and
 * opens SetupPhoneScreen without passing a did value.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SetupPhoneRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
        val mid = e.arguments?.getString("mid").orEmpty(); SetupPhoneScreen(nav, mid)
    }
}
