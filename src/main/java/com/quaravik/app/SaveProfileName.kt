/*
 * Renames a profile with a PATCH of its trimmed name and refreshes the catalogs, bumping the
 * reload counter only when both succeed; errors are dropped silently.
 */
package com.quaravik.app

import kotlinx.serialization.json.buildJsonObject

suspend fun saveProfileName(id: String, newName: androidx.compose.runtime.MutableState<String>, reload: androidx.compose.runtime.MutableIntState) {
    try {
        val body = buildJsonObject { put("name", jstr(newName.value.trim())) }
        Api.call("PATCH", "/profiles/$id", body)
        Api.catalogs(true)
    } catch (e: Exception) { return }
    try { reload.intValue = reload.intValue + 1 } catch (_: Exception) {}
}
