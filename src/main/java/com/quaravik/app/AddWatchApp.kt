/*
 * Posts a watch pairing one device with one app's key, then signals a list reload.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

suspend fun addWatchApp(deviceId: String, app: JsonObject, reload: MutableIntState) {
    try {
        val body = buildJsonObject {
            put("device_id", jstr(deviceId))
            put("app_key", jstr(str(app, "key")))
        }
        Api.call("POST", "/watches", body)
        // Reached only if the call does not throw; the counter bump is the reload signal.
        reload.intValue++
    } catch (e: Exception) {
        // failures are ignored; the list is simply not reloaded
    }
}
