/*
 * Fetches the newest 100 query-log entries from the API and shows them as a searchable list, with
 * Compose state accessors for DdnsTab placed ahead of the screen. A LaunchedEffect runs the fetch
 * and restarts whenever the retry counter or the verdict filter changes. A failed fetch shows
 * ErrorBox, whose retry button bumps the counter to rerun the fetch. Until the first result
 * arrives, LoadingBox is shown. The text search filters the loaded list locally and never
 * refetches.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// State readers and writers used by DdnsTab.
private fun ddnsEntries(state: androidx.compose.runtime.MutableState<kotlin.collections.List<kotlinx.serialization.json.JsonObject>>) =
    state.value

private fun ddnsStatus(state: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject>) =
    state.value

private fun ddnsItems(state: androidx.compose.runtime.MutableState<kotlin.collections.List<kotlinx.serialization.json.JsonObject>>) =
    state.value

private fun ddnsDomain(state: androidx.compose.runtime.MutableState<String>) = state.value

internal fun ddnsRetryCount(state: MutableIntState) = state.intValue

private fun ddnsFlag(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

/**
 * Writing the state makes any composable that reads this flag recompose.
 */
internal fun ddnsSetFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun ddnsHostname(state: androidx.compose.runtime.MutableState<String>) = state.value

internal fun ddnsProvider(state: androidx.compose.runtime.MutableState<String>) = state.value

internal fun ddnsScope(state: androidx.compose.runtime.MutableState<String>) = state.value

internal fun ddnsNetworkId(state: androidx.compose.runtime.MutableState<String>) = state.value

internal fun ddnsDeviceId(state: androidx.compose.runtime.MutableState<String>) = state.value

internal fun ddnsInterval(state: androidx.compose.runtime.MutableState<String>) = state.value

internal fun ddnsGrace(state: androidx.compose.runtime.MutableState<String>) = state.value

@Composable
internal fun LogsTab() {
    // Null means nothing has loaded yet, which is kept apart from an empty result list.
    var entries by remember { mutableStateOf<List<JsonObject>?>(null) }
    var loadError by remember { mutableStateOf("") }
    // Serves only as an effect key, so incrementing it is what restarts the fetch.
    var retryCount by remember { mutableIntStateOf(0) }
    // Saveable, so the chosen verdict survives recreation, while the entries themselves are
    // fetched again.
    var filterVerdict by rememberSaveable { mutableStateOf("") }
    // Reloads whenever a retry is requested or the verdict filter changes.
    LaunchedEffect(retryCount, filterVerdict) {
        // Cleared first so that a retry drops the error screen before the new request finishes.
        loadError = ""
        try {
            // For example, the Blocked option sends "/logs/queries?limit=100&verdict=BLOCKED", and
            // "All" sends only the limit.
            val q = if (filterVerdict.isEmpty()) "?limit=100" else "?limit=100&verdict=$filterVerdict"
            entries = Api.call("GET", "/logs/queries$q").arr("entries").map { it.asObj() }
        } catch (e: Exception) {
            // Exceptions without a message still yield a non-empty text, so the error branch is
            // taken.
            loadError = e.message ?: "load failed"
        }
    }
    if (loadError.isNotEmpty()) {
        ErrorBox(loadError) { retryCount++ }
        return
    }
    val list = entries
    if (list == null) {
        LoadingBox()
        return
    }

    var filterText by rememberSaveable { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        DropdownField(
            label = "Verdict",
            value = filterVerdict,
            options = listOf("" to "All", "ALLOWED" to "Allowed", "BLOCKED" to "Blocked", "QUARANTINE" to "Quarantine", "ERROR" to "Error"),
            onChange = { filterVerdict = it },
        )
        Spacer(modifier = Modifier.height(6.dp))
        SearchField(filterText, "Search domain or app…") { filterText = it }
        Spacer(modifier = Modifier.height(6.dp))
        // An empty search keeps every entry; "ads" matches a qname such as "Ads.example.com"
        // regardless of case, or a matching app_label.
        val filtered = list.filter { e -> filterText.isEmpty() ||
            e.str("qname").contains(filterText, ignoreCase = true) ||
            e.str("app_label").contains(filterText, ignoreCase = true) }
        LazyColumn {
            // Keying rows by the entry id keeps row identity stable across reloads; Compose
            // rejects duplicate keys in a lazy list.
            items(filtered, key = { it.long("id") }) { entry -> LogRow(entry) }
        }
    }
}
