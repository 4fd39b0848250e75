/*
 * Sends the new password on an authenticated request, then clears the must-set-password flag and
 * the held enrollment password and navigates home.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.serialization.json.buildJsonObject

private suspend fun passwordSubmit(
    nav: NavHostController,
    newPasswordState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        val body = buildJsonObject { put("new_password", jstr(newPasswordState.value)) }
        Api.call("POST", "/auth/password", body)
        Session.mustSetPassword = false
        EnrollmentHolder.password = ""
        // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return to earlier
        // screens.
        nav.navigate("home") { popUpTo(0) { inclusive = true } }
    } catch (e: Exception) {
        errorState.value = e.message ?: "Failed"
    } finally {
        busyState.value = false
    }
}
