/*
 * Holds pickers that only report a choice through callbacks, plus the helper that stores one.
 * LimitEditor and OffEditor keep their own draft state and call onPick. saveSettings marks the key
 * as saving and sends the PUT. On success it bumps the reload counter, and on failure it stores
 * the message; either way it then clears the saving mark. clearLimitFor only assigns a state.
 */
package com.quaravik.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Daily limit choices for [app]; a tap picks the minutes, with the watch flag when the app can be watched. */
@Composable
fun LimitEditor(options: List<Int>, app: JsonObject, onPick: (minutes: Int, watch: Boolean) -> Unit) {
    // Seeded once from the app's watched flag; since remember has no key, a different app object
    // composed in the same place keeps the old value.
    var watch by remember { mutableStateOf(app.bool("watched")) }
    Column {
        Text(t("apps.limit.sub"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp)
        Spacer(Modifier.height(8.dp))
        for (minutes in options) {
            // Marked only when the state is LIMIT and the minutes match, e.g. state LIMIT with
            // limit_minutes 60 puts the dot and bold weight on the 60 option.
            val selected = app.str("state") == "LIMIT" && app.int("limit_minutes") == minutes
            Text((if (selected) "\u25CF " else "") + minutesLabel(minutes) + " " + t("apps.limit.perday"),
                Modifier.fillMaxWidth().clickable { onPick(minutes, watch) }.padding(vertical = 11.dp),
                fontSize = 15.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        }
        // When can_watch is false the toggle is hidden, yet onPick still receives the seeded
        // watched value.
        if (app.bool("can_watch")) ToggleRow(t("apps.watch.on"), watch) { watch = it }
    }
}

/** Off always, or off from–until ("HH:MM"); "" for both means always. */
@Composable
fun OffEditor(onPick: (from: String, until: String, watch: Boolean) -> Unit) {
    var from by remember { mutableStateOf("") }
    var until by remember { mutableStateOf("") }
    var watch by remember { mutableStateOf(false) }
    Column {
        Text(t("apps.off.always"), Modifier.fillMaxWidth().clickable { onPick("", "", watch) }.padding(vertical = 12.dp), fontSize = 15.sp)
        OutlinedTextField(from, { from = it }, label = { Text(t("time.from")) }, singleLine = true)
        OutlinedTextField(until, { until = it }, label = { Text(t("time.to")) }, singleLine = true)
        // Only non-blank is checked; both texts go to onPick exactly as typed, with no HH:MM
        // parsing.
        TextButton({ onPick(from, until, watch) }, enabled = from.isNotBlank() && until.isNotBlank()) { Text(t("common.save")) }
        ToggleRow(t("apps.watch.on"), watch) { watch = it }
    }
}

/** PUT /members/{id}/app-controls/{key} for the older editors; reload on success, the message on failure. */
fun saveSettings(scope: CoroutineScope, saving: MutableState<String?>, saveError: MutableState<in String>, id: String,
                 reload: MutableIntState, key: String, body: JsonObject): Job {
    // Set before the launch so the caller can mark the row at once; cleared after the try on both
    // paths.
    saving.value = key
    return scope.launch {
        try {
            // Uri.encode escapes the key as one path segment, e.g. a/b becomes a%2Fb.
            Api.call("PUT", "/members/$id/app-controls/${Uri.encode(key)}", body)
            // The counter bump is the only success signal; whatever is keyed on it reloads.
            reload.intValue++
        } catch (e: Exception) {
            // The in-projection also lets a MutableState<String?> be passed here.
            saveError.value = e.message ?: "save failed"
        }
        saving.value = null
    }
}

fun clearLimitFor(state: MutableState<JsonObject?>, value: JsonObject?) { state.value = value }
