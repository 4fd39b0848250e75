/*
 * Reads the id argument, treating a missing bundle or key as an empty string, and opens
 * MemberDetailScreen with an extra trailing argument of 1.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class MemberDetailIndexedRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
        val id = e.arguments?.getString("id").orEmpty(); MemberDetailScreen(nav, id, 1)
    }
}
