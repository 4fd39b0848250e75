/*
 * Shows the rules for one scope next to the domains observed on the network, so the user can
 * delete a rule or block an observed domain. A single retry counter drives loading: the
 * LaunchedEffect keyed on it fetches both lists again each time it changes, and both Retry and a
 * successful Delete increment it. Until the first fetch succeeds the rules list is null and a
 * loading box is shown, and any exception replaces the screen with an error box. One search text
 * filters both lists, and a flag opens an information dialog.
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
fun RulesScreen(nav: NavHostController, scopeType: String, scopeId: String) {
    // Null means not loaded yet, while an empty list means loaded with no rules.
    val rules = remember { mutableStateOf<List<JsonObject>?>(null) }
    val observed = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    // Incrementing this is the only way to reload; it restarts the effect below.
    val retry = remember { mutableIntStateOf(0) }
    val showFilters = remember { mutableStateOf(false) }
    // Search text survives configuration changes.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Both requests run in turn inside one try, so if the observed request fails the error box
    // replaces the screen even though the rules already loaded. Clearing the error first lets a
    // retry bring the list back.
    LaunchedEffect(retry.intValue) {
        try { error.value = ""
            rules.value = arr(Api.call("GET", "/rules?scope_type=$scopeType&scope_id=$scopeId"), "rules").map { asObj(it) }
            // Only DEVICE scope narrows the observed domains to that device id; any other scope
            // type sends no query string.
            val q = if (scopeType == "DEVICE") "?device_id=$scopeId" else ""
            observed.value = arr(Api.call("GET", "/catalogs/domains/observed$q"), "domains").map { asObj(it) }
        } catch (e: Exception) { error.value = e.message ?: "load failed" }
    }
    // Returning early here means no header or list is composed while an error is set.
    if (error.value.isNotEmpty()) { ErrorBox(error.value, onRetry = { retry.intValue++ }); return }
    // Shows the loader and returns while rules is null; an empty but loaded list falls through and
    // renders no rule rows.
    val items = rules.value ?: run { LoadingBox(); return }
    Column(Modifier.fillMaxSize().padding(14.dp)) {
        ScreenHeader(
            title = "Rules — $scopeType",
            onBack = { nav.popBackStack() },
            actions = {
                FilterIconButton(active = showFilters.value, onClick = { showFilters.value = true })
            },
        )
        SearchField(searchQuery.value, onSearch = { searchQuery.value = it })
        Spacer(Modifier.height(6.dp))
        LazyColumn {
            // An empty search matches everything; otherwise the given field or the app label must contain it.
            fun matches(o: JsonObject, key: String): Boolean =
                searchQuery.value.isEmpty() ||
                    str(o, key).contains(searchQuery.value, ignoreCase = true) ||
                    str(o, "app_label").contains(searchQuery.value, ignoreCase = true)

            // Apply search to rules.
            val visibleRules = items.filter { matches(it, "domain") }
            // Rows are keyed by rule_id so they keep their identity across reloads, and LazyColumn
            // needs these keys to be distinct.
            itemsIndexed(visibleRules, key = { _, r -> str(r, "rule_id") }) { _, r ->
                val ruleId = str(r, "rule_id")
                Card {
                    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(Modifier.weight(1f)) {
                            // A rule with no condition_type is labelled domain_set, which is the
                            // type the Block button creates.
                            Text(str(r, "condition_type").ifEmpty { "domain_set" }, fontWeight = FontWeight.Bold)
                            // For example, domain "ads.example" with app label "Maps" reads
                            // "ads.example  (Maps)", and an empty label adds nothing.
                            Text(str(r, "domain") + (str(r, "app_label").let { if (it.isEmpty()) "" else "  ($it)" }), color = Soft, fontSize = 12.sp)
                        }
                        OutlinedButton(onClick = { scope.launch {
                            // On success the counter bump reloads both lists; a failure is
                            // swallowed by runCatching and the row stays.
                            runCatching { Api.call("DELETE", "/rules/$ruleId") }.onSuccess { retry.intValue++ }
                        } }) { Text("Delete") }
                    }
                }
            }
            // Observed entries are filtered by the same domain and app-label search as the rules.
            val visibleObserved = observed.value.filter { matches(it, "domain") }
            // Rule builder: block an observed domain for this scope.
            itemsIndexed(visibleObserved, key = { _, o -> str(o, "domain") + "|" + str(o, "device") }) { _, o ->
                val domain = str(o, "domain")
                Card {
                    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        // A blank device reads "network-wide", and a missing hits field prints 0;
                        // otherwise the raw JSON value is printed.
                        Column(Modifier.weight(1f)) { Text(domain, fontWeight = FontWeight.Bold); Text(str(o, "device").ifEmpty { "network-wide" } + "  •  hits ${o["hits"] ?: 0}", color = Soft, fontSize = 12.sp) }
                        // Posts a block rule with priority 50 for this scope. On success it
                        // removes every observed entry with that domain, whatever its device,
                        // without reloading, so the new rule row appears only after the next
                        // reload.
                        Button(onClick = { scope.launch { runCatching { Api.call("POST", "/rules", mapOf("condition_type" to "domain_set", "domain" to domain, "scope_type" to scopeType, "scope_id" to scopeId, "mode" to "block", "priority" to 50)) }.onSuccess { observed.value = observed.value.filter { str(it, "domain") != domain } } } }) { Text("Block") }
                    }
                }
            }
        }
        // The dialog sits after the list, so it shows whatever the scroll position; it is composed
        // only while the flag is set. Dismissing it or pressing Close clears the flag.
        if (showFilters.value) {
            // The text is fixed and explanatory only; Close and dismissal both just clear the
            // flag.
            AlertDialog(
                onDismissRequest = { showFilters.value = false },
                title = { Text("Rules filters") },
                text = {
                    Text(
                        "Search narrows rules and observed destinations by domain, " +
                            "device, or app label. Rule definitions are informational; " +
                            "to disable a domain on the handset, click Block. The Pi " +
                            "runs with zero automatic rules and does not execute rule " +
                            "actions, so blocks go to Supabase domain_decisions and the " +
                            "VPN reload pushes them into gatekeeper.hosts on the device.",
                        color = Soft,
                    )
                },
                confirmButton = { TextButton(onClick = { showFilters.value = false }) { Text("Close") } },
            )
        }
    }
}
