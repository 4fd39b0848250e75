/*
 * Sends a POST to /watches pairing the member id with the app's key, then increments the reload
 * counter; any exception is silently dropped and leaves the counter unchanged.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

suspend fun addWatchAndReload(
    memberId: String,
    app: JsonObject,
    reload: MutableIntState
) {
    try {
        val body = buildJsonObject {
            put("member_id", jstr(memberId))
            put("app_key", jstr(str(app, "key")))
        }
        Api.call("POST", "/watches", body)
        reload.intValue = reload.intValue + 1
    } catch (e: Exception) {
    }
}
