/*
 * Shows the watched apps for one device in a card, with a remove button on each and a dialog for
 * adding more. A LaunchedEffect keyed on the reload counter fetches the app catalog and then the
 * watch list. Removing an entry increments that counter, which restarts the effect and refreshes
 * the list. The add path hands the same counter to addWatchApp. Until the catalog has loaded, the
 * section draws nothing.
 */
package com.quaravik.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// This file holds part of the devices screen's top-level declarations: the watched apps
// section, its loading state, the search field and the add-watch dialog.
@Composable
internal fun WatchSection(deviceId: String) {
    // Holds only this device's watches, because the watch list is filtered by device_id after it
    // is fetched.
    val watches = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Set by the first watch fetch that succeeds; until then the section makes no claim.
    val fetched = remember { mutableStateOf(false) }
    // Stays null until a catalog fetch succeeds. The early return below depends on that.
    val cat = remember { mutableStateOf<JsonObject?>(null) }
    // A counter whose only job is to restart the LaunchedEffect when its value changes.
    val reload = remember { mutableIntStateOf(0) }
    val add = remember { mutableStateOf(false) }
    // Kept across configuration changes and never reset when the dialog closes, so reopening it
    // shows the last search.
    val q = rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Loads the app catalog and this device's watches; failures leave the previous state.
    LaunchedEffect(reload.intValue) {
        try {
            // The catalog fetch comes first in the same try, so if it throws, the watch fetch is
            // skipped for that run.
            cat.value = Api.catalogs()
            // The endpoint returns every watch, so the device filter runs on the client.
            try { watches.value = arr(Api.call("GET", "/watches"), "watches").map { asObj(it) }.filter { str(it, "device_id") == deviceId }; fetched.value = true } catch (e: Exception) {}
        } catch (e: Exception) {}
    }
    // While the catalog is null, the card and its add button stay hidden.
    val cats = cat.value ?: return
    SectionCard("Watched apps · trust mode") {
        // This waits for a successful fetch so that loading or a failed request is not reported as
        // nothing being watched.
        if (fetched.value && watches.value.isEmpty()) Text("Nothing watched — policing and risky-install alerts are off for this device.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        watches.value.forEach { w ->
            androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text(str(w, "app_label"), style = MaterialTheme.typography.bodyMedium); Text(str(w, "mode"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // An enabled value of true (or 1) reads as on.
                Pill(if (bool(w, "enabled")) "on" else "off")
                // Only a successful delete increments reload to refetch the list. On failure a
                // toast appears and the list is left as it was.
                TextButton(onClick = { scope.launch { try { Api.call("DELETE", "/watches/${str(w, "id")}") ; reload.intValue++ } catch (e: Exception) { Tx.toast("Failed: ${e.message}") } } }) { Text("×") }
            }
        }
        Spacer(Modifier.height(4.dp))
        OutlinedButton(onClick = { add.value = true }, modifier = Modifier.fillMaxWidth()) { Text("+ Add an app to watch") }
    }
    if (add.value) {
        // Catalog apps whose key is in this set are left out of the picker.
        val watchedKeys = watches.value.map { str(it, "app_key") }.toSet()
        // There is no confirm action, because tapping an app row does the work itself.
        AlertDialog(
            onDismissRequest = { add.value = false },
            confirmButton = { },
            dismissButton = { TextButton(onClick = { add.value = false }) { Text("Cancel") } },
            title = { Text("Watch an app") },
            text = {
                Column {
                    SearchField(q.value, "Search apps…", { q.value = it })
                    Spacer(Modifier.height(6.dp))
                    Column(Modifier.height(320.dp).verticalScroll(rememberScrollState())) {
                        val all = arr(cats, "apps").map { asObj(it) }
                        // The match ignores case, so a query of "ma" keeps both "Maps" and
                        // "Gmail". An empty query keeps every label that is not already watched.
                        val shown = all.filter { a -> str(a, "label").contains(q.value, ignoreCase = true) && str(a, "key") !in watchedKeys }
                        // Tapping a row closes the dialog first, then launches addWatchApp in the
                        // composable's scope.
                        shown.forEach { a ->
                            Text(str(a, "label"), modifier = Modifier.fillMaxWidth().clickable { add.value = false; scope.launch { addWatchApp(deviceId, a, reload) } }.padding(vertical = 10.dp), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        )
    }
}
