/*
 * Saves a category's feed URL, then increments the reload counter.
 */
package com.quaravik.app

import kotlinx.serialization.json.buildJsonObject

internal suspend fun saveFeed(
    category: androidx.compose.runtime.MutableState<String>,
    url: androidx.compose.runtime.MutableState<String>,
    reload: androidx.compose.runtime.MutableIntState,
) {
    try {
        Api.call("PUT", "/admin/feeds", buildJsonObject {
            put("category", jstr(category.value)); put("url", jstr(url.value))
        })
    } catch (_: Exception) {
        // If the request fails, this returns early, so reload is never incremented.
        return
    }
    try {
        reload.intValue++
    } catch (_: Exception) {
    }
}
