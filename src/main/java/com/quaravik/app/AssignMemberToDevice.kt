/*
 * Patches the device, looked up by its id field, to point at the given member, then bumps the
 * reload counter; exceptions are swallowed with no message.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

suspend fun assignMemberToDevice(
    device: JsonObject,
    memberId: String,
    reload: MutableIntState
) {
    try {
        val devId = str(device, "id")
        // The counter bump runs only if this call returns without throwing.
        Api.call(
            "PATCH", "/devices/$devId", buildJsonObject {
                put("member_id", jstr(memberId))
            })
        // Bumping the counter makes the screen load its data again
        reload.intValue = reload.intValue + 1
    } catch (e: Exception) {
    }
}
