/*
 * Shows the admin list of client accounts, lets an admin onboard a new client and view the
 * enrollment details, and lets them edit a client's feature permissions. All screen state lives in
 * remembered Compose state, and a reload counter drives the fetch effect, so bumping it refetches
 * the list. Each row gets the raw state holders, so it can open either dialog or trigger a reload.
 * The permissions dialog builds its checkboxes from the features catalog that the load step
 * caches.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

// ── Clients ────────────────────────────────────────────────────────────────

@Composable
internal fun ClientsTab() {
    // Null means the list has not loaded yet, which is kept apart from an empty list of clients.
    var clients by remember { mutableStateOf<List<JsonObject>?>(null) }
    var err by remember { mutableStateOf("") }
    // The counter and dialog targets are kept as State objects so the same instances can be handed
    // to each row, while the delegated vars read and write those same objects here.
    val reloadS = remember { mutableIntStateOf(0) }
    var reload by reloadS
    val onboardS = remember { mutableStateOf<JsonObject?>(null) }
    var onboard by onboardS
    val permsS = remember { mutableStateOf<JsonObject?>(null) }
    var perms by permsS
    val scope = rememberCoroutineScope()

    // Keyed on the reload counter, so each increment cancels and reruns this block. Clearing err
    // first lets a retry drop the error box.
    LaunchedEffect(reload) {
        try {
            err = ""
            // The permissions dialog reads its choices from the cached catalogs.
            Api.catalogs()
            // Each element of the response's "clients" array is turned into an object.
            clients = arr(Api.call("GET", "/admin/clients"), "clients").map { asObj(it) }
        } catch (e: Exception) { err = e.message ?: "load failed" }
    }
    // An error takes over the whole tab, and the early return also skips both dialogs. Retry bumps
    // the counter to refetch.
    if (err.isNotEmpty()) { ErrorBox(err) { reload++ }; return }
    // No list yet means a spinner, with the same early return.
    val list = clients ?: run { LoadingBox(); return }

    Column(Modifier.fillMaxSize()) {
        Button(onClick = {
            scope.launch {
                try {
                    // The new account always uses fixed placeholder username, name and role
                    // values. Storing the response opens the enrollment dialog, and the reload
                    // refreshes the list.
                    onboard = Api.call("POST", "/admin/clients", kv("username" to "newuser", "name" to "New User", "role" to "client")); reload++
                } catch (e: Exception) { Tx.toast("Failed: ${e.message}") }
            }
        }, Modifier.fillMaxWidth()) { Text("Onboard client") }
        Spacer(Modifier.height(8.dp))
        LazyColumn {
            // Rows are keyed by client id, so row state follows the same client across reloads.
            items(list.size, key = { str(list[it], "id") }) { i ->
                with(ClientsTabItem(list, scope, reloadS, permsS, onboardS)) { invoke(i) }
            }
        }
    }

    onboard?.let { ob ->
        val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
        // The server falls back to the session's server. The key falls back to the secret query
        // parameter of the otpauth URL, so "…?secret=S&issuer=I" yields S; with no "secret=" the
        // value is empty. Empty fields are then dropped.
        val fields = listOf(
            "Server" to str(ob, "server").ifEmpty { Session.server },
            "Username" to str(ob, "username"),
            "Password" to str(ob, "temp_password"),
            "Authenticator key" to str(ob, "totp_secret").ifEmpty { str(ob, "otpauth_url").substringAfter("secret=", "").substringBefore("&") },
        ).filter { it.second.isNotEmpty() }
        AlertDialog(onDismissRequest = { onboard = null }, title = { Text("Enrollment") },
            text = {
                Column(Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState())) {
                    fields.forEach { (k, v) ->
                        Text(k, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(v, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                    }
                    Text("Send these to the person; they enter them in their QuaraVik app. They will set their own password on first sign-in.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
                }
            }, confirmButton = {
            Row {
                // Copies every shown field as "Label: value" lines, one per field.
                TextButton(onClick = {
                    clipboard.setText(androidx.compose.ui.text.AnnotatedString(fields.joinToString("\n") { "${it.first}: ${it.second}" }))
                }) { Text("Copy") }
                TextButton(onClick = { onboard = null }) { Text("Done") }
            }
        })
    }

    // The selection is remembered per client object, so opening the dialog for another client
    // starts from that client's stored features.
    perms?.let { u ->
        var sel by remember(u) { mutableStateOf(arr(u, "features").map { it.jsonPrimitive.content }.toSet()) }
        // The tab's load caches the catalogs before any row can open this dialog.
        val catalog = Api.catalogsCache?.let { arr(it, "features") }?.map { it.jsonPrimitive.content } ?: emptyList()
        AlertDialog(onDismissRequest = { perms = null },
            title = { Text("Permissions — ${str(u, "username")}") },
            text = {
                Column(Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState())) {
                    catalog.forEach { f ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = sel.contains(f), onCheckedChange = {
                                sel = if (it) sel + f else sel - f
                            })
                            Text(f, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = {
                val d = perms!!
                perms = null
                scope.launch {
                    try {
                        // The client is captured and the dialog closed before the request. Only
                        // catalog features are sent, in catalog order, so a stored feature missing
                        // from the catalog is not kept.
                        Api.call("PUT", "/admin/clients/${str(d, "id")}/permissions", JsonObject(mapOf("features" to JsonArray(catalog.filter { it in sel }.map { JsonPrimitive(it) }))))
                        reload++
                    } catch (e: Exception) { Tx.toast("Failed: ${e.message}") }
                }
            }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { perms = null }) { Text("Close") } })
    }
}

/**
 * Builds a flat JSON object whose values are all JSON strings.
 */
private fun kv(vararg p: Pair<String, String>): JsonObject = JsonObject(p.associate { (k, v) -> k to JsonPrimitive(v) })
