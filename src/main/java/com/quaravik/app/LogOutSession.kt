/*
 * Runs the same server logout and token clearing as logOutAndShowLogin, without notifications or
 * navigation.
 */
package com.quaravik.app

import kotlinx.serialization.json.buildJsonObject

internal suspend fun logOutSession() {
    try { Api.call("POST", "/auth/logout", buildJsonObject { put("refresh_token", jstr(Session.refresh)) }, auth = false) } catch (_: Exception) {}
    Session.clearTokens()
}
