/*
 * Invoking this route renders NotificationSettingsScreen with the held controller; neither the
 * animation scope nor the back stack entry is read.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NotificationSettingsRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) { NotificationSettingsScreen(nav) } }
