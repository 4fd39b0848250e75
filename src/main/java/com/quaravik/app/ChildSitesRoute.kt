/*
 * Pulls the id argument from the back stack entry and shows ChildSitesScreen with a path whose
 * prefix depends on the matched route.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ChildSitesRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
        val id = e.arguments?.getString("id").orEmpty()
        // A route beginning with housedevice yields /devices/<id>; any other route, or a null one,
        // yields /members/<id>. For id 42 under housedevice the path is /devices/42.
        ChildSitesScreen(nav, id, if (e.destination.route?.startsWith("housedevice") == true) "/devices/$id" else "/members/$id")
    }
}
