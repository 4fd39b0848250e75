/*
 * Sets a network's default profile to pid with a PATCH, then increments reload on success; any
 * exception is swallowed without feedback.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

suspend fun patchNetworkDefaultProfile(n: JsonObject, pid: String, reload: MutableIntState) {
    try {
        Api.call("PATCH", "/networks/${str(n, "id")}", buildJsonObject { put("default_profile_id", jstr(pid)) })
        reload.intValue++
    } catch (e: Exception) {
        // silent
    }
}
