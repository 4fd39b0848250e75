/*
 * Shows a member's watched apps in a card and lets the user remove one or add one picked from a
 * searchable catalog dialog. The list starts from the member object's "watches" array and is
 * refetched from the API only when reloadTick changes. The add and remove actions run in the
 * composable's coroutine scope and receive reloadTick along with the entry they act on.
 */
package com.quaravik.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** A member's Watch list — 앱 레벨. 추가/삭제, 검색-후-추가. */
@Composable
fun MemberWatchSection(memberId: String, mem: JsonObject) {
    // The remembered list is seeded once from mem, so a later mem passed for the same call site
    // does not replace it; only the reload effect does.
    val watches = remember { mutableStateOf(arr(mem, "watches").map { it.asObj() }) }
    val addOpen = remember { mutableStateOf(false) }
    val searchQ = remember { mutableStateOf("") }
    val reloadTick = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed on the tick value, so the effect reruns each time the counter changes.
    LaunchedEffect(reloadTick.intValue) {
        // Skipping tick 0 avoids a network fetch on first composition, when the list already comes
        // from mem.
        if (reloadTick.intValue > 0) {
            // If the request or parsing throws, getOrDefault keeps the current list rather than
            // clearing it.
            watches.value = runCatching { arr(Api.call(
                "GET",
                "/watches?member_id=$memberId"
            ), "watches").map { it.asObj() } }.getOrDefault(watches.value)
        }
    }
    // With no cached catalogs nothing is drawn at all, not even the existing watches.
    val catalogs = Api.catalogsCache ?: return

    SectionCard(t("dev.watch")) {
        Text(t("dev.watch.sub"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        for (w in watches.value) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // An entry with an empty "app_label" shows its "app_key" instead.
                Text("👁  ${str(w, "app_label").ifEmpty { str(w, "app_key") }}", style = MaterialTheme.typography.bodyMedium)
                TextButton(
                    onClick = {
                        scope.launch {
                            // The row's map is captured here, so removal targets the entry as it
                            // was when drawn.
                            removeWatchAndReload(w, reloadTick)
                        }
                    },
                    content = { Text("×") }
                )
            }
        }
        TextButton(onClick = {
            addOpen.value = true
        }, content = { Text("+ Watch an app") })
    }

    if (addOpen.value) {
        // Rebuilt on every recomposition while the dialog is open, so it follows the latest
        // watches list.
        val watchedKeys = watches.value.map { str(it, "app_key") }.toSet()
        AlertDialog(
            onDismissRequest = { addOpen.value = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { addOpen.value = false }, content = { Text(t("common.cancel")) }) },
            title = { Text("Watch an app") },
            text = {
                Column {
                    SearchField(value = searchQ.value, onValueChange = { searchQ.value = it })
                    Spacer(Modifier.height(6.dp))
                    // The fixed 320dp height with its own scroll keeps a long catalog inside the
                    // dialog.
                    Column(Modifier.height(320.dp).verticalScroll(rememberScrollState())) {
                        val catalogApps = arr(catalogs, "apps").map { it.asObj() }
                        // An empty query matches every label, since contains("") is true; query
                        // "cal" matches "Calendar" regardless of case, and already-watched keys
                        // are dropped.
                        val apps = catalogApps.filter { str(it, "label").contains(searchQ.value, ignoreCase = true) }.filterNot { (str(it, "key") in watchedKeys) }
                        for (a in apps) {
                            Text(
                                text = str(a, "label"),
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // The dialog closes before the add request starts; searchQ is
                                    // not cleared, so the last query remains on the next open.
                                    addOpen.value = false
                                    scope.launch {
                                        addWatchAndReload(memberId, a, reloadTick)
                                    }
                                }.padding(vertical = 10.dp),
                            )
                        }
                    }
                }
            },
        )
    }
}
