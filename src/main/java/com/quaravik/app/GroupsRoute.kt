package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Invoking this route renders GroupsScreen with the held controller; the animation scope and back
 * stack entry are never read.
 */
class GroupsRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) { GroupsScreen(nav) } }
