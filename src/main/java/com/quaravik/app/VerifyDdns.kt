/*
 * Asks the server to verify one DDNS entry by id and bumps reload on success; failures are
 * silently ignored.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject

suspend fun verifyDdns(entry: JsonObject, reload: MutableIntState) {
    try {
        Api.call("POST", "/admin/ddns/${str(entry, "id")}/verify")
        reload.intValue = reload.intValue + 1
    } catch (e: Exception) {}
}
