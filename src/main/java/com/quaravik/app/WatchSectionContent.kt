/*
 * Shows the watch section: a short explanation, one row per watched app with a Remove button, and
 * a button that starts adding one. Remove launches a DELETE on the passed scope and, only if it
 * does not throw, increments the shared reload counter, as addWatchApp does. The list is read here
 * but never changed. The add button only sets showAdd to true; nothing here resets it.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
fun WatchSectionContent(
    watches: MutableState<List<JsonObject>>,
    scope: CoroutineScope,
    reload: MutableIntState,
    showAdd: MutableState<Boolean>
) {
    Text(
        "Get an alert when the app is used on this device — access is allowed, just reported. Good for building trust instead of blocking.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    Spacer(Modifier.height(6.dp))
    // Reading watches.value during composition makes this section recompose whenever the list
    // state is replaced.
    for (w in watches.value) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("👁  ${str(w, "app_label")}", style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = {
                scope.launch {
                    try {
                        // Each row's own id builds the path, e.g. an id of 7 gives /watches/7.
                        Api.call("DELETE", "/watches/${str(w, "id")}")
                        reload.intValue++
                    } catch (e: Exception) {
                        // failures are ignored; the list is simply not reloaded
                    }
                }
            }) { Text("Remove") }
        }
    }
    TextButton(onClick = { showAdd.value = true }) { Text("+ Watch an app") }
}
