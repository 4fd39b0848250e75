/*
 * Asks the server to send a push approval for the login token, then checks its status in a loop:
 * approval stores tokens and completes login, while an expired status pops back to the previous
 * screen.
 */
package com.quaravik.app

import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject

private suspend fun mfaPushPoll(loginToken: String, nav: NavHostController) {
    val body = buildJsonObject { put("login_token", jstr(loginToken)) }
    Api.call("POST", "/auth/mfa/push", body, auth = false)
    delay(2000)
    // Poll every two seconds until the push is approved or the login token expires
    while (true) {
        val o = Api.call("GET", "/auth/mfa/push/status?login_token=$loginToken", auth = false)
        if (bool(o, "approved")) {
            storeTokens(o)
            afterLogin(nav)
            return
        } else if (str(o, "status") == "expired") {
            nav.popBackStack()
            return
        }
        delay(2000)
    }
}
