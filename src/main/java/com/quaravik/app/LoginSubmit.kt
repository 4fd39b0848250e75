/*
 * Posts the typed username and password unauthenticated, then on mfa_required navigates to the MFA
 * route with login_token and mfa_type, otherwise stores tokens and runs afterLogin. Exception
 * messages go to errorState; busyState is reset either way.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.serialization.json.buildJsonObject

private suspend fun loginSubmit(
    nav: NavHostController,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        val body = buildJsonObject {
            put("username", jstr(usernameState.value))
            put("password", jstr(passwordState.value))
        }
        val res = Api.call("POST", "/auth/login", body, auth = false)
        // Recorded before branching, so both the MFA and direct paths see it.
        Session.username = usernameState.value.trim()
        if (bool(res, "mfa_required")) {
            nav.navigate("mfa/${str(res, "login_token")}/${str(res, "mfa_type")}")
        } else {
            storeTokens(res)
            afterLogin(nav)
        }
    } catch (e: Exception) {
        errorState.value = e.message ?: "Login failed"
    } finally {
        busyState.value = false
    }
}
