/*
 * Maps a member JSON object to a device state and builds a one-line summary of today's usage.
 */
package com.quaravik.app

import kotlinx.serialization.json.JsonObject

fun memberStateOf(m: JsonObject): DeviceState {
    // A true is_blocked flag overrides the status field, so the member is paused whatever status
    // says.
    if (m.bool("is_blocked")) return DeviceState.PAUSED
    // Any status text not listed below maps to ALLOWED.
    return when (m.str("status")) {
        "SLEEP" -> DeviceState.SLEEPING
        "STUDY" -> DeviceState.STUDY
        "PRAYER" -> DeviceState.PRAYER
        "TRUSTED" -> DeviceState.TRUSTED
        "LIMITED" -> DeviceState.LIMITED
        "BLOCKED" -> DeviceState.PAUSED
        else -> DeviceState.ALLOWED
    }
}

// Today's total minutes, followed by up to two top app labels.
fun memberTodayLine(m: JsonObject): String {
    // With no today object the result is an empty string, not a zero-minutes label.
    val today = m.obj("today") ?: return ""
    val mins = today.int_("total_minutes")
    // Labels keep array order, and only the first two are kept.
    val top = today.arr("top_apps").map { it.asObj().str("label") }.take(2)
    val base = mins.minutesLabel()
    // With top labels A and B this gives the minutes label, then " · A, B".
    return if (top.isNotEmpty()) "$base · ${top.joinToString(", ")}" else base
}
