package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject

/**
 * Deletes the window by its "id", then bumps the reload counter only if the request succeeded.
 */
internal suspend fun deleteWindow(w: JsonObject, reload: MutableIntState) {
    try {
        Api.call("DELETE", "/windows/" + str(w, "id"))
    } catch (e: Exception) {
        // A failed delete is dropped silently and nothing reloads.
        return
    }
    try {
        val l = detailReload(reload)
        setDetailReload(reload, l + 1)
    } catch (e: Exception) {
    }
}
