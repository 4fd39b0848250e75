/*
 * Switches study mode on for one device for mins minutes, incrementing reload on success and
 * ignoring any failure.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.buildJsonObject

suspend fun studyDeviceOn(id: String, mins: Int, reload: MutableIntState) {
    try {
        Api.call("POST", "/study/device/${id}", buildJsonObject {
            put("action", jstr("ON"))
            put("duration_minutes", jint(mins))
        })
        reload.intValue++
    } catch (e: Exception) {
        // silent
    }
}
