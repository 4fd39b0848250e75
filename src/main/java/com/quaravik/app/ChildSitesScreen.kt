/*
 * Shows a member's visited sites as a paged, filterable log. The screen owns five states (entries,
 * loading, error, filter, cursor) and hands them to the loaders, which fill them in place.
 * Changing the filter relaunches the effect, which resets the list and loads the first page. The
 * more button asks for the page after the current cursor. base can be overridden, so the same
 * screen can serve any caller that passes another base path.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Websites visited, newest first, filtered All / Blocked / Allowed, fifty at a time. */
@Composable
fun ChildSitesScreen(nav: NavHostController, id: String, base: String = "/members/$id") {
    val entries = remember { mutableStateListOf<JsonObject>() }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf("") }
    val cursor = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on the filter: each chip change cancels a running first load and starts over with
    // reset.
    LaunchedEffect(filter.value) { loadChildSites(entries, loading, error, base, filter, cursor, true) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("common.back")) { nav.popBackStack() }
        Spacer(Modifier.height(8.dp))
        PageTitle(t("sites.title"))
        Lead(t("sites.sub"))
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty value sends no verdict parameter, which is what All means here.
            listOf("" to "all", "BLOCKED" to "blocked", "ALLOWED" to "allowed").forEach { (v, k) ->
                ProtoChip(t("sites.filter.$k"), filter.value == v) { filter.value = v }
            }
        }
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        // Hidden while loading so the empty message does not flash during a fetch.
        if (entries.isEmpty() && !loading.value) Empty(t("sites.empty"))
        entries.forEach { LogRow(it) }
        // The cursor left by the last load decides whether more pages are offered; an empty cursor
        // hides the button.
        if (cursor.value.isNotEmpty()) {
            TextButton({ scope.launch { loadChildSitesPage(entries, loading, error, base, filter, cursor) } }, Modifier.fillMaxWidth()) {
                Text(t("sites.more"))
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** GET {base}/sites: [reset] starts over, otherwise appends the page after [cursor]. */
suspend fun loadChildSites(
    entries: SnapshotStateList<JsonObject>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    base: String,
    filter: MutableState<String>,
    cursor: MutableState<String>,
    reset: Boolean,
) {
    // A page request is dropped while a load runs, so two taps cannot append the same page twice;
    // a reset always goes ahead.
    if (loading.value && !reset) return
    loading.value = true
    error.value = ""
    // Cleared before the request, so the list empties while the new filter loads, and the first
    // page is fetched without a cursor.
    if (reset) { entries.clear(); cursor.value = "" }
    try {
        // Example: filter BLOCKED and cursor c1 give
        // $base/sites?limit=50&verdict=BLOCKED&cursor=c1, with the cursor passed through Api.enc
        // and the filter sent as is.
        val q = (if (filter.value.isNotEmpty()) "&verdict=${filter.value}" else "") +
            (if (cursor.value.isNotEmpty()) "&cursor=${Api.enc(cursor.value)}" else "")
        val r = Api.call("GET", "$base/sites?limit=50$q")
        entries.addAll(arr(r, "entries").map { asObj(it) })
        // The next page's cursor is whatever next_cursor holds. On failure this line is skipped,
        // so the cursor stays as it was and the entries already shown are kept.
        cursor.value = str(r, "next_cursor")
    } catch (e: Exception) {
        error.value = e.message ?: "load failed"
    } finally {
        // Runs on success, failure or cancellation, so loading never stays true.
        loading.value = false
    }
}
