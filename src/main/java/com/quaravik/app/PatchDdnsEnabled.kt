/*
 * Sends a PATCH setting one DDNS entry's enabled flag, then bumps reload so observers refetch; any
 * failure is swallowed and reload stays unchanged.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

suspend fun patchDdnsEnabled(entry: JsonObject, enabled: Boolean, reload: MutableIntState) {
    try {
        Api.call(
            "PATCH",
            "/admin/ddns/${str(entry, "id")}",
            buildJsonObject { put("enabled", jbool(enabled)) },
        )
        reload.intValue = reload.intValue + 1
    } catch (e: Exception) {}
}
