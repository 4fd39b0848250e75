package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject

suspend fun deleteDdns(entry: JsonObject, reload: MutableIntState) {
    try {
        // A failure shows a toast; the entry stays listed with no refetch.
        Api.call("DELETE", "/admin/ddns/${str(entry, "id")}")
        reload.intValue = reload.intValue + 1
    } catch (e: Exception) { Tx.toast("Failed: ${e.message}") }
}
