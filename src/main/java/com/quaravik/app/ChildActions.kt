/*
 * Turns a member JSON object into the header status text and a row of three action buttons. Both
 * functions read is_blocked and extra_override_id, so for the same object the label and the button
 * that acts on it agree. Each button runs its action through one shared runner. The runner
 * disables all three buttons until the action ends and calls onChanged only on success; refreshing
 * the object is left to the caller.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** The member header's status: paused, extra time, else the member's state. */
@Composable
fun childStatusLine(m: JsonObject): String = when {
    m.bool("is_blocked") -> t("child.status.paused")
    // Any non-empty override id counts as extra time; extra_minutes fills the template, so 25
    // gives the template with 25 in place.
    m.str("extra_override_id").isNotEmpty() -> t("child.extra.left").format(m.int("extra_minutes"))
    else -> when (memberStateOf(m)) {
        DeviceState.SLEEPING -> t("child.status.bedtime")
        DeviceState.STUDY -> t("child.status.study")
        DeviceState.PRAYER -> t("child.status.prayer")
        DeviceState.TRUSTED -> t("child.status.trusted")
        else -> t("child.status.open")
    }
}

/** Pause / resume, +30 min / cancel extra time, study / end study; [onChanged] after each success. */
@Composable
fun ChildActions(m: JsonObject, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    val id = m.str("id")
    // busy is set before the coroutine starts, so a quick second tap finds the buttons already
    // disabled. Failures are swallowed by runCatching and show no message. busy returns to false
    // after success or failure.
    val run = { job: suspend () -> Unit ->
        busy = true
        scope.launch { runCatching { job() }.onSuccess { onChanged() }; busy = false }
    }
    val paused = m.bool("is_blocked")
    val extra = m.str("extra_override_id")
    val study = memberStateOf(m) == DeviceState.STUDY
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sends the opposite of is_blocked as read in this composition.
        Button({ run { setMemberBlocked(id, !paused) } }, Modifier.weight(1f), enabled = !busy) {
            Text(t(if (paused) "child.resume" else "child.pause"), fontSize = 13.sp)
        }
        // One button adds extra time when none is running and cancels it otherwise; the cancel
        // passes the whole member object, not just the id.
        FilledTonalButton({ run { if (extra.isEmpty()) addTempAllowOverride(id) else deleteOverride(m) } }, Modifier.weight(1f), enabled = !busy) {
            Text(if (extra.isEmpty()) t("child.extra.add") else t("child.extra.left").format(m.int("extra_minutes")), fontSize = 13.sp)
        }
        // Starting study always passes a fixed 60; ending it needs only the id.
        FilledTonalButton({ run { if (study) studyOffForMember(id) else studyOnForMember(id, 60) } }, Modifier.weight(1f), enabled = !busy) {
            Text(t(if (study) "child.study.end" else "child.study.start"), fontSize = 13.sp)
        }
    }
}
