/*
 * Reads both mid and did arguments, each becoming an empty string when absent, and opens
 * SetupPhoneScreen with both, unlike SetupPhoneRoute, which passes only mid.
 */
package com.quaravik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SetupPhoneWithDeviceRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) { val mid = e.arguments?.getString("mid").orEmpty(); val did = e.arguments?.getString("did").orEmpty(); SetupPhoneScreen(nav, mid, did) } }
