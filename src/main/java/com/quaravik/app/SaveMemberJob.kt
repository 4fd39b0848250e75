package com.quaravik.app

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

suspend fun saveMemberJob(
    existing: JsonObject?,
    onDone: () -> Unit,
    error: MutableState<String>,
    nameState: MutableState<String>,
    iconState: MutableState<String>,
    birthYearState: MutableState<String>
) {
    try {
        val body = buildJsonObject {
            // Surrounding whitespace is removed from the name; the icon is sent unchanged.
            put("name", jstr(nameState.value.trim()))
            put("icon", jstr(iconState.value))
            // A blank or non-numeric birth year is sent as 0, e.g. "19x5" becomes 0.
            put(
                "birth_year", jint(birthYearState.value
                    .toIntOrNull() ?: 0)
            )
        }
        // No existing member means create, otherwise update it
        if (existing == null) {
            Api.call("POST", "/members", body)
        } else {
            Api.call("PATCH", "/members/${str(existing, "id")}", body)
        }
        // A failure keeps the dialog open with the server's message instead of running onDone.
        onDone()
    } catch (e: Exception) {
        error.value = e.message ?: "save failed"
    }
}
