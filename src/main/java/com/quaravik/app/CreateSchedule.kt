package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject

/**
 * Posts a new schedule with the given name key, then bumps the reload counter so the list
 * refetches.
 */
internal suspend fun createSchedule(nameKey: MutableState<String>, reload: MutableIntState) {
    try {
        Api.call(
            "POST", "/schedules",
            buildJsonObject { put("name_key", jstr(nameKey.value)) }
        )
    } catch (e: Exception) {
        // On failure nothing reloads and the error is dropped.
        return
    }
    try {
        setReloadOf(reload, reloadOf(reload) + 1)
    } catch (e: Exception) {
    }
}
