/*
 * Completes the code-based MFA step: sends the login token from the password step plus the typed
 * code, then stores tokens and runs afterLogin.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.serialization.json.buildJsonObject

private suspend fun mfaCodeSubmit(
    nav: NavHostController,
    loginToken: String,
    codeState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        val body = buildJsonObject {
            put("login_token", jstr(loginToken))
            put("code", jstr(codeState.value))
        }
        val res = Api.call("POST", "/auth/mfa/totp", body, auth = false)
        storeTokens(res)
        afterLogin(nav)
    } catch (e: Exception) {
        // Failures show their message, or this fallback when it has none.
        errorState.value = e.message ?: "Invalid code"
    } finally {
        busyState.value = false
    }
}
