/*
 * Save button for the schedule window editor. Its click builds a request body from the day, start,
 * end and type states, passes null to setEditWindow, then calls saveWindow in a coroutine on the
 * given scope.
 */
package com.quaravik.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

@Composable
internal fun ScheduleDetailSaveButton(
    days: MutableIntState,
    start: MutableIntState,
    end: MutableIntState,
    type: MutableState<String>,
    scope: CoroutineScope,
    isNew: Boolean,
    id: String,
    w: JsonObject,
    editWindow: MutableState<JsonObject?>,
    reload: MutableIntState
) {
    TextButton(
        enabled = daysMask(days) != 0,
        onClick = {
            val body = buildJsonObject {
                put("days_mask", jint(daysMask(days)))
                put("start_minute", jint(startMinute(start)))
                put("end_minute", jint(endMinute(end)))
                put("window_type", jstr(windowType(type)))
            }
            setEditWindow(editWindow, null)
            scope.launch {
                saveWindow(isNew, id, body, w, reload)
            }
        }
    ) { Text(t("common.save")) }
}
