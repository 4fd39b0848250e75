/*
 * Sends a client's full feature grant map in one PUT and bumps the reload counter only when the
 * call doesn't throw.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private suspend fun saveClientPermissions(
    client: JsonObject,
    allFeatures: List<String>,
    granted: MutableState<Set<String>>,
    reload: MutableIntState,
) {
    try {
        Api.call("PUT", "/admin/clients/${str(client, "id")}/permissions",
            buildJsonObject {
                // Every feature is sent explicitly as true or false, and granted names outside
                // allFeatures are dropped. For example, [a, b] with {a} sends
                // {"a":true,"b":false}.
                putJsonObject("features") { allFeatures.forEach { put(it, granted.value.contains(it)) } }
            })
        reload.intValue++
    } catch (e: Exception) {
        // Failures are ignored; the list is only reloaded after a successful save
    }
}
