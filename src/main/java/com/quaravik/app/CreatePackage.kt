/*
 * Sends a POST to /packages with the trimmed name; on any exception it toasts the message and
 * returns, otherwise it increments reload.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject

suspend fun createPackage(name: MutableState<String>, reload: MutableIntState) {
    try {
        val b = buildJsonObject {
            put("name", jstr(name.value.trim()))
        }
        Api.call("POST", "/packages", b)
    } catch (e: Exception) {
        Tx.toast("Failed: ${e.message}")
        // Returning here leaves reload unchanged after a failed request.
        return
    }
    try {
        reload.intValue = reload.intValue + 1
    } catch (e: Exception) {
        // ignore
    }
}
