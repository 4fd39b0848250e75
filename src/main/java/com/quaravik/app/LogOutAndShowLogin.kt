/*
 * Logs out on the server, clears the local tokens, then opens login with the back stack emptied.
 */
package com.quaravik.app

import androidx.navigation.NavHostController
import kotlinx.serialization.json.buildJsonObject

// Helper: log out + route to login.
suspend fun logOutAndShowLogin(nav: NavHostController) {
    Notify.unregisterToken()
    // Reads Session.refresh before clearTokens below; any failure is ignored so logout still
    // proceeds.
    try { Api.call("POST", "/auth/logout", buildJsonObject { put("refresh_token", jstr(Session.refresh)) }, auth = false) } catch (_: Exception) {}
    Session.clearTokens()
    nav.navigate("login") { popUpTo(0) { inclusive = true } }
}
