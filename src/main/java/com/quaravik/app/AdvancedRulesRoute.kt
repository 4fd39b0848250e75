/*
 * Bridges a navigation destination to Compose: invoking it ignores the animation scope and back
 * stack entry and shows AdvancedRulesScreen with the held controller.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AdvancedRulesRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) { AdvancedRulesScreen(nav) } }
