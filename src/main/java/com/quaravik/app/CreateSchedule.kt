/*
 * Posts a new schedule for the given name key and runs onDone only when the call returns without
 * throwing.
 */
package com.quaravik.app

import kotlinx.serialization.json.buildJsonObject

internal suspend fun createSchedule(nameKey: String, onDone: () -> Unit) {
    try {
        Api.call(
            "POST", "/schedules",
            buildJsonObject { put("name_key", jstr(nameKey)) }
        )
    } catch (e: Exception) {
        // On failure nothing reloads and a toast tells so.
        Tx.toast("Failed: ${e.message}")
        return
    }
    // Any exception thrown by onDone is swallowed, so the caller sees no error.
    try {
        onDone()
    } catch (e: Exception) {
    }
}
