/*
 * Shows an admin screen that lists DoH provider records fetched from /admin/doh-providers and lets
 * the user register, enable or disable, and delete them. A single reload counter drives the
 * screen. The LaunchedEffect refetches the whole list whenever the counter changes, and each
 * successful POST, PATCH or DELETE increments it, so the list is re-read from the server instead
 * of being edited locally. Row data therefore changes on screen only after a refetch completes.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ---- Providers (DoH interconnections: register endpoint + bootstrap, toggle, delete) ----

@Composable
private fun ProvidersTab() {
    // Null means the first fetch has not finished. After a reload, the previous list stays here
    // until the new one replaces it, so the screen does not fall back to the loading box.
    var providers by remember { mutableStateOf<List<JsonObject>?>(null) }
    var error by remember { mutableStateOf("") }
    // Its value matters only as the effect's key: any increment triggers a refetch.
    var reload by remember { mutableIntStateOf(0) }
    var showAdd by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Declared above the early returns, so the effect stays in the composition while the error or
    // loading box shows. A new reload value cancels any running fetch and starts another.
    LaunchedEffect(reload) {
        // Cleared first so a retry leaves the error box as soon as it starts. The old list shows
        // again if one was loaded, otherwise the loading box does.
        error = ""
        try {
            providers = Api.call("GET", "/admin/doh-providers")
                .arr("providers").map { it.asObj() }
        } catch (e: Exception) {
            // An exception without a message still yields non-empty text, which the error check
            // below needs in order to show the error box.
            error = e.message ?: "load failed"
        }
    }
    // Retry from the error box increments reload, which relaunches the effect above.
    if (error.isNotEmpty()) return ErrorBox(error) { reload++ }
    val list = providers ?: return LoadingBox()

    if (showAdd) {
        // Remembered inside the showAdd branch, so these fields are dropped when the dialog closes
        // and each opening starts blank.
        var name by remember { mutableStateOf("") }
        var endpoint by remember { mutableStateOf("") }
        var bootstrap by remember { mutableStateOf("") }
        AlertDialog(onDismissRequest = { showAdd = false },
            title = { Text("Add DoH interconnection") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(endpoint, { endpoint = it.trim() }, label = { Text("Endpoint URL (https://…)") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(bootstrap, { bootstrap = it.trim() }, label = { Text("Bootstrap (e.g. upstream:9053)") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true)
                }
            },
            confirmButton = {
                TextButton(enabled = name.isNotEmpty() && endpoint.startsWith("https://"), onClick = {
                    showAdd = false
                    scope.launch {
                        // The dialog is already closed before this runs. On failure nothing
                        // reloads, and the typed values are not kept.
                        try {
                            Api.call(
                                "POST", "/admin/doh-providers",
                                buildJsonObject {
                                    // An empty bootstrap is sent as JSON null rather than an empty
                                    // string.
                                    put("name", name); put("endpoint", endpoint); put("bootstrap_addr", bootstrap.ifEmpty { null })
                                },
                            )
                            reload++
                        } catch (_: Exception) {
                        }
                    }
                }) { Text("Register") }
            },
            dismissButton = { TextButton(onClick = { showAdd = false }) { Text("Cancel") } },
        )
    }

    // The header is the first lazy item, so it scrolls away together with the cards.
    LazyColumn(Modifier.fillMaxSize().padding(14.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Private DoH interconnections", fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f))
                TextButton(onClick = { showAdd = true }) { Text("+ Add") }
            }
            Text("Other Home Gate DoH endpoints this server federates with as upstreams — by reference (no keys). " +
                 "The QUIC path is marked; quick & reliable on mobile data immediately.",
                fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
        }
        // Each card is keyed by its id, so ids must be unique within the response, because
        // Compose's lazy list rejects duplicate keys.
        items(list, key = { it.str("id") }) { p ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(p.str("name"), fontWeight = FontWeight.SemiBold)
                            Text(p.str("endpoint"), fontSize = 12.sp)
                        }
                        // The switch shows the server's enabled flag. Toggling only sends the
                        // PATCH, and the new position appears once the reload has refetched the
                        // list.
                        Switch(p.bool("enabled"), { on ->
                            scope.launch {
                                // A failure shows a toast and leaves the switch where it was.
                                try {
                                    Api.call("PATCH", "/admin/doh-providers/${p.str("id")}", buildJsonObject { put("enabled", on) })
                                    reload++
                                } catch (e: Exception) { Tx.toast("Failed: ${e.message}") }
                            }
                        })
                    }
                    Spacer(Modifier.height(6.dp))
                    if (p.bool("quic")) {
                        AssistChip(onClick = {}, label = { Text("QUIC ✓ (quick on mobile)") })
                    }
                    // Both null and empty values hide this line.
                    if (!p.str("bootstrap_addr").isNullOrEmpty()) {
                        Text("bootstrap: ${p.str("bootstrap_addr")}", fontSize = 12.sp)
                    }
                    val err = p.str("last_error")
                    if (!err.isNullOrEmpty()) {
                        // Only the first 120 characters are shown, so a 300-character error
                        // appears cut to 120.
                        Text("err: ${err.take(120)}", color = Color(0xFFFF4050), fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                    TextButton(onClick = {
                        scope.launch {
                            try {
                                // Deletion runs on the first tap with no confirmation. The card
                                // disappears only once the refetch returns a list without this id.
                                Api.call("DELETE", "/admin/doh-providers/${p.str("id")}")
                                reload++
                            } catch (_: Exception) {
                            }
                        }
                    }, colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFFF4050))) { Text("Delete") }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
