/*
 * Asks the server to switch study mode off for a device and, only on success, increments the
 * reload counter.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.buildJsonObject

suspend fun studyOff(id: String, reload: MutableIntState) {
    try {
        Api.call("POST", "/study/device/$id", buildJsonObject {
            put("action", jstr("OFF"))
            put("duration_minutes", jint(60))
        })
    } catch (e: Exception) { return }
    try { reload.intValue++ } catch (e: Exception) {}
}
