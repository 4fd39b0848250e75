/*
 * Shows a search field and a checkbox row for each app in the catalogs' "apps" array whose label
 * contains the query, ignoring case; an empty query shows every app. Checkbox state comes from a
 * local set seeded from selectedApps, and each toggle passes the updated set to savePackageDetail
 * with scope, id, reload and domains.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
fun PackageDetailAppsContent(
    search: MutableState<String>,
    catalogs: JsonObject,
    selectedApps: Set<String>,
    scope: CoroutineScope,
    id: String,
    domains: List<String>,
    reload: MutableIntState
) {
    // The query is read once per composition, so the filter below uses the text typed at the last
    // recomposition.
    val q = search.value
    // Ticks land here at once, so a second tick before the reload builds on the first; each
    // reload's selectedApps starts it afresh.
    var sel by remember(selectedApps) { mutableStateOf(selectedApps) }
    SearchField(q, "Search apps…") { search.value = it }
    Spacer(Modifier.height(6.dp))

    // For example, the query "map" keeps labels such as "Maps" and "Bitmap", because matching is a
    // case-insensitive substring test.
    arr(catalogs, "apps").map(::asObj).filter { q.isEmpty() || str(it, "label").contains(q, ignoreCase = true) }
        .forEach { a ->
            val key = str(a, "key")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A toggle sends the whole updated set, together with the unchanged domains, to
                // savePackageDetail.
                Checkbox(
                    checked = sel.contains(key),
                    onCheckedChange = { c ->
                        sel = if (c) sel + key else sel - key
                        savePackageDetail(scope, id, reload, sel, domains)
                    }
                )
                // The label is plain text with no click handler, so only the checkbox changes the
                // selection.
                Text(str(a, "label"), style = MaterialTheme.typography.bodyMedium)
            }
        }
}
