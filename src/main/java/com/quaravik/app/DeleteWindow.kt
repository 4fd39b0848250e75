/*
 * Deletes a window by the id read from its JSON, then runs onDone.
 */
package com.quaravik.app

import kotlinx.serialization.json.JsonObject

internal suspend fun deleteWindow(w: JsonObject, onDone: () -> Unit) {
    try {
        Api.call("DELETE", "/windows/" + str(w, "id"))
    } catch (e: Exception) {
        // A failed delete returns silently, and onDone is skipped.
        return
    }
    try {
        onDone()
    } catch (e: Exception) {
    }
}
