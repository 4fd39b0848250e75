package com.quaravik.app

import kotlinx.serialization.json.buildJsonObject

// Clears the feed URL of a category; the list is reloaded only if the request succeeded.
internal suspend fun updateFeedCategory(cat: String, reload: androidx.compose.runtime.MutableIntState) {
    // An empty url clears the feed; on failure the list is left as is.
    try { Api.call("PUT", "/admin/feeds", buildJsonObject { put("category", jstr(cat)); put("url", jstr("")) }) } catch (_: Exception) {
        return
    }
    try { reload.intValue++ } catch (_: Exception) {}
}
