/*
 * Deletes the watch by its id field and bumps the reload counter; on failure the counter stays and
 * the error message is toasted.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject

suspend fun removeWatchAndReload(watch: JsonObject, reload: MutableIntState) {
    try {
        Api.call("DELETE", "/watches/${str(watch, "id")}")
        reload.intValue = reload.intValue + 1
    } catch (e: Exception) {
        Tx.toast("Failed: ${e.message}")
    }
}
