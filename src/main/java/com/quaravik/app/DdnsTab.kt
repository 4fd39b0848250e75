/*
 * Shows the DDNS admin list and its add dialog, loading catalogs, entries and devices through Api
 * into remembered state inside one effect keyed on a reload counter. Add, Disable and Delete each
 * end by incrementing that counter, which reruns the load and rebuilds the list. The Verify and
 * Enable handlers receive the same counter state. The private JSON helpers at the bottom read
 * loosely typed fields with defaults, and relTime turns the last-check timestamp into a short age.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// The DDNS admin tab: loads DDNS data, shows errors or a loading state,
// and hosts the add-entry dialog and the entry list.
@Composable
internal fun DdnsTab() {
    // Any non-empty message replaces the whole tab with ErrorBox, whose retry bumps the counter;
    // the effect then clears it again.
    var err by remember { mutableStateOf("") }
    var cats by remember { mutableStateOf<JsonObject?>(null) }
    // Null means no successful load yet and shows LoadingBox; an empty list means loaded with no
    // hostnames.
    var entries by remember { mutableStateOf<List<JsonObject>?>(null) }
    var devices by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Kept as the state object, not only the delegate, so the Verify and Enable handlers can bump
    // the same counter the effect is keyed on.
    val reloadS = remember { mutableIntStateOf(0) }
    var reload by reloadS
    var showAdd by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Changing the key cancels any load still running and starts a new one. Old entries stay on
    // screen during later reloads, so LoadingBox appears only before the first success.
    LaunchedEffect(reload) {
        err = ""
        try {
            cats = Api.catalogs()
            // The three calls run in order, so a failure here leaves cats already updated while
            // entries and devices keep their previous values.
            entries = Api.call("GET", "/admin/ddns").arr("entries").map { it.asObj() }
            devices = Api.call("GET", "/devices").arr("devices").map { it.asObj() }
        } catch (ex: Exception) {
            err = ex.message ?: "load failed"
        }
    }

    if (err.isNotEmpty()) {
        ErrorBox(err) { reload++ }
        return
    }
    val current = entries ?: run {
        LoadingBox()
        return
    }
    // Local copy so the smart cast to non-null works; cats is a delegated var and cannot be
    // smart-cast.
    val c = cats

    // Without catalogs the Add button still sets showAdd, but no dialog appears until a load
    // delivers them.
    if (showAdd && c != null) {
        // These states are remembered only while this branch is composed, so closing the dialog
        // resets every field for the next opening.
        var hostname by remember { mutableStateOf("") }
        var provider by remember { mutableStateOf("DuckDNS") }
        var scopeF by remember { mutableStateOf("NETWORK") }
        // Defaults to the first network's id; with no networks it stays empty, which keeps Save
        // disabled under NETWORK scope.
        var networkId by remember { mutableStateOf(c.arr("networks").map { it.asObj() }.firstOrNull()?.str("id") ?: "") }
        var deviceId by remember { mutableStateOf("") }
        var interval by remember { mutableStateOf("60") }
        var grace by remember { mutableStateOf("300") }
        // Example: "home" has no dot, so the button is disabled; "x.duckdns.org" with NETWORK
        // scope and a selected network enables it. DEVICE scope instead needs a chosen device.
        val canSave = hostname.contains(".") && if (scopeF == "NETWORK") networkId.isNotEmpty() else deviceId.isNotEmpty()
        AlertDialog(
            onDismissRequest = { showAdd = false },
            confirmButton = {
                TextButton({
                    // The dialog closes before the request, so its field states are dropped even
                    // if the POST later fails.
                    showAdd = false
                    scope.launch {
                        // Failures, including toInt on a non-numeric interval or grace, replace the
                        // tab with the error box (a taken hostname, say); its retry reloads.
                        runCatching {
                            val body = JsonObject(
                                mapOf(
                                    "hostname" to j(hostname),
                                    "provider" to j(provider),
                                    "scope" to j(scopeF),
                                    "scopeRef" to j(if (scopeF == "NETWORK") networkId else deviceId),
                                    "providerConfig" to JsonObject(emptyMap()),
                                    "checkIntervalSec" to j(interval.toInt()),
                                    "gracePeriodSec" to j(grace.toInt()),
                                ),
                            )
                            Api.call("POST", "/admin/ddns", body)
                        }.onFailure { err = it.message ?: "add failed"; return@launch }
                        // Reached only on success, because onFailure returns from the launch
                        // first.
                        reload++
                    }
                }, enabled = canSave) { Text("Add") }
            },
            dismissButton = { TextButton({ showAdd = false }) { Text("Cancel") } },
            title = { Text("Add hostname") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Trimming on every keystroke means spaces can never be typed into the
                    // hostname.
                    OutlinedTextField(hostname, { hostname = it.trim() }, label = { Text("Hostname") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    // Each catalog string serves as both the stored value and the shown label.
                    DropdownField("Provider", provider, c.arr("ddns_providers").map { it.jsonPrimitive.content }.map { it to it }, onChange = { provider = it })
                    Spacer(Modifier.height(8.dp))
                    DropdownField("Scope", scopeF, listOf("NETWORK" to "Whole network", "DEVICE" to "Single device"), onChange = { scopeF = it })
                    Spacer(Modifier.height(8.dp))
                    if (scopeF == "NETWORK") {
                        DropdownField("Network", networkId, c.arr("networks").map { n -> n.asObj().let { it.str("id") to it.str("name") } }, onChange = { networkId = it })
                    } else {
                        DropdownField(
                            "Device",
                            deviceId,
                            devices.map { d -> d.str("id") to d.str("hostname").ifEmpty { d.str("ip") } },
                            onChange = { deviceId = it },
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    DropdownField(
                        "Check interval",
                        interval,
                        c.arr("ddns_check_intervals").map { it.jsonPrimitive.content }.map { it to "$it s" },
                        onChange = { interval = it },
                    )
                    Spacer(Modifier.height(8.dp))
                    DropdownField(
                        "Grace period",
                        grace,
                        c.arr("ddns_grace_seconds").map { it.jsonPrimitive.content }.map { it to "$it s" },
                        onChange = { grace = it },
                    )
                }
            },
        )
    }

    LazyColumn(Modifier.fillMaxSize().padding(14.dp)) {
        item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ColumnHeader("Dynamic DNS · ${current.size} hostnames", modifier = Modifier.weight(1f))
                ActHeader("Add") { showAdd = true }
            }
        }
        if (current.isEmpty()) item { Empty("No dynamic DNS hostnames") } else {
            // Keyed by entry id so rows keep their identity across reloads.
            items(current, key = { it.str("id") }) { e ->
                val eid = e.str("id")
                // Example text: "NETWORK n1 → DuckDNS" then "every 60s · ok · 5m ago · ip -" when
                // lastIp is JSON null.
                val body = buildString {
                    append("${e.str("scope")} ${e.str("scopeRef")} → ${e.str("provider")}")
                    append(
                        "\nevery ${e["checkIntervalSec"].num()}s · ${if (e["lastResult"].isTrue()) "ok" else "-"} · " +
                            relTime(if (e["lastCheck"] is JsonNull) null else e.str("lastCheck")) +
                            " · ip " + (if (e["lastIp"] is JsonNull) "-" else e.str("lastIp"))
                    )
                }
                RowCard(
                    title = e.str("hostname"),
                    body = body,
                    actions = {
                        ActSecondary("Verify", DdnsVerifyHandler(scope, e, reloadS))
                        if (!e["enabled"].isTrue()) ActSecondary("Enable") { DdnsToggleHandler(scope, e, reloadS)(true) }
                        else ActSecondary("Disable") {
                            // Disable issues a plain DELETE, while Delete below adds hard=true;
                            // both reload whether or not the call fails.
                            scope.launch {
                                // A failure only shows a toast; the reload still runs so the list
                                // reflects the server.
                                runCatching { Api.call("DELETE", "/admin/ddns/$eid") }.onFailure { Tx.toast("Failed: ${it.message}") }
                                reload++
                            }
                        }
                        ActDanger("Delete") {
                            scope.launch {
                                runCatching { Api.call("DELETE", "/admin/ddns/$eid?hard=true") }.onFailure { Tx.toast("Failed: ${it.message}") }
                                reload++
                            }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Overloads wrap form values as JSON primitives for the POST body map.
 */
private fun j(v: String): JsonElement = JsonPrimitive(v)
private fun j(v: Int): JsonElement = JsonPrimitive(v)
/**
 * Missing, non-primitive or non-numeric values read as 0, so "every 0s" shows for a bad interval.
 */
private fun JsonElement?.num(): Long = (this as? JsonPrimitive)?.longOrNull ?: 0L
/**
 * Missing, null or any other content reads as false; only content parsing as the boolean true or
 * the integer 1 reads as true.
 */
private fun JsonElement?.isTrue(): Boolean = (this as? JsonPrimitive)?.let { it.booleanOrNull ?: (it.intOrNull == 1) } ?: false

// "never" before the first check, else how long ago it ran.
private fun relTime(iso: String?): String {
    // An unparseable timestamp also falls back to "never", because runCatching yields null.
    val s = iso?.let { runCatching { java.time.Duration.between(java.time.Instant.parse(it), java.time.Instant.now()).seconds }.getOrNull() } ?: return "never"
    // Integer division floors each unit: 90 seconds gives "1m ago", 4000 gives "1h ago" and 200000
    // gives "2d ago".
    return when { s < 60 -> "${s}s ago"; s < 3600 -> "${s / 60}m ago"; s < 86400 -> "${s / 3600}h ago"; else -> "${s / 86400}d ago" }
}
