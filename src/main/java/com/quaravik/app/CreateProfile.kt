/*
 * Creates a profile from a template and a trimmed name, then bumps a shared counter that signals a
 * reload.
 */
package com.quaravik.app

import kotlinx.serialization.json.buildJsonObject

suspend fun createProfile(template: androidx.compose.runtime.MutableState<String>, name: androidx.compose.runtime.MutableState<String>, reload: androidx.compose.runtime.MutableIntState) {
    try {
        val body = buildJsonObject {
            put("template", jstr(template.value))
            put("name", jstr(name.value.trim()))
        }
        Api.call("POST", "/profiles", body)
    } catch (e: Exception) { Tx.toast("Failed: ${e.message}"); return }
    try { reload.intValue = reload.intValue + 1 } catch (_: Exception) {}
}
