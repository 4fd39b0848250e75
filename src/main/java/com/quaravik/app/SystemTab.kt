/*
 * Builds the admin system screen by fetching "/admin/system" and then "/admin/feeds", then showing
 * server stats, blocklist freshness and feed URLs beside the security and language settings. A
 * single reload counter keys the fetch effect, and every action that changes server state
 * increments it so both requests run again. An error message takes precedence over the data. A
 * missing system payload shows the loading box instead. A dialog, opened by a flag, edits one
 * category's feed URL and passes its state holders to saveFeed.
 */
package com.quaravik.app

import android.content.Intent
import android.os.Process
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import kotlinx.serialization.json.jsonPrimitive

@Composable
internal fun SystemTab() {
    val info = remember { mutableStateOf<JsonObject?>(null) }
    val feeds = remember { mutableStateOf<JsonObject?>(null) }
    val err = remember { mutableStateOf("") }
    // Keys the LaunchedEffect below. The error box retry, the freshness refresh and saveFeed
    // increment it to refetch both endpoints.
    val reload = remember { mutableIntStateOf(0) }
    val editFeed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // On a reload, info keeps its previous value, so the screen stays rendered during the refetch
    // rather than falling back to LoadingBox.
    LaunchedEffect(reload.intValue) {
        try {
            err.value = ""
            info.value = Api.call("GET", "/admin/system")
            // The calls run in sequence. If this one throws, info already holds fresh data but err
            // is set, so the error box replaces the whole screen.
            feeds.value = Api.call("GET", "/admin/feeds")
        } catch (e: Exception) { err.value = e.message ?: "load failed" }
    }
    if (err.value.isNotEmpty()) { ErrorBox(err.value) { reload.intValue++ }; return }
    // On first load, info can be set while feeds is still null. The feeds section handles that by
    // showing its empty text.
    val s = info.value ?: run { LoadingBox(); return }

    // Seeded once from Session.biometricEnabled. The toggle writes both this state and the session
    // so the row recomposes.
    val bio = remember { mutableStateOf(Session.biometricEnabled) }
    Column(Modifier.fillMaxSize().padding(14.dp).verticalScroll(rememberScrollState())) {
        SectionCard(t("settings.security")) {
            ToggleRow(t("settings.biometric"), bio.value, t("settings.biometric.sub")) {
                bio.value = it; Session.biometricEnabled = it
            }
        }
        SectionCard(t("settings.language")) { LanguagePicker() }

        SectionCard("Server") {
            Text("Version " + s.str("version"))
            // Hours and leftover minutes from seconds, e.g. 9000 s gives 9000/3600 = 2 h and
            // 9000%3600/60 = 30 m.
            Text("Uptime ${s.int("uptime_seconds") / 3600}h ${s.int("uptime_seconds") % 3600 / 60}m")
            // Bytes to MiB with one decimal, e.g. 5242880 gives 5.0. String.format uses the
            // default locale, so the separator may be a comma.
            Text("DB ${"%.1f".format(s.long("db_size_bytes") / 1024.0 / 1024.0)} MB")
            Text("Log retention ${s.int("log_retention_hours")} h")
            Text("WS clients ${s.int("ws_clients")}")
        }
        SectionCard("Blocklist freshness") {
            val fresh = s.obj("lists_freshness")
            // Keys are sorted for a stable order. When the object is absent, only the refresh
            // button appears. Each value is cut to its first ten characters.
            if (fresh != null) fresh.keys.sorted().forEach { k ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top) {
                    Text(k, style = MaterialTheme.typography.bodySmall)
                    Text(
                        fresh.str(k).take(10),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The reload increment runs only after refreshSystemLists returns, so the refetch
            // reads the updated freshness.
            TextButton(onClick = { scope.launch { refreshSystemLists(); reload.intValue++ } }) { Text("Refresh now") }
        }
        SectionCard("Blocklist feeds") {
            val feedMap = feeds.value?.obj("feeds")
            // A missing feeds payload or an empty map both fall through to the seed-list message.
            if (feedMap != null && feedMap.keys.isNotEmpty()) {
                feedMap.keys.sorted().forEach { cat ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(cat, style = MaterialTheme.typography.bodyMedium)
                            Text(
                                feedMap.str(cat).take(60),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The reload counter is passed in so the retry can trigger a refresh of
                        // this tab; the category's URL is applied again.
                        TextButton(onClick = { scope.launch { saveFeed(mutableStateOf(cat), mutableStateOf(feedMap.str(cat)), reload) } }) { Text("Retry") }
                    }
                }
            } else {
                Text(
                    "No feeds configured — categories use the built-in seed lists.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only sets the flag. The dialog at the end of the function reads it.
            TextButton(onClick = { editFeed.value = true }) { Text("Add / edit a feed URL…") }
        }
        Button(onClick = { scope.launch { logOutSession() } },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) { Text("Sign out") }
        Button(onClick = { scope.launch { restartApp() } }, modifier = Modifier.fillMaxWidth()) {
            Text("Force restart")
        }
        Text(
            "Restart the app after signing out.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // cat and url are remembered inside this branch, so closing the dialog discards them. Each
    // opening starts at "ads_trackers" with an empty URL, not that category's current URL.
    if (editFeed.value) {
        val cat = remember { mutableStateOf("ads_trackers") }
        val url = remember { mutableStateOf("") }
        // Options come from the feeds payload's "categories" array. If feeds has not loaded, the
        // dropdown has no options.
        val categories = feeds.value?.arr("categories")?.map { it.jsonPrimitive.content } ?: emptyList()
        AlertDialog(
            onDismissRequest = { editFeed.value = false },
            title = { Text("Add / edit feed URL") },
            text = {
                Column {
                    DropdownField(
                        "Category", cat.value, options = categories.map { it to it },
                        onChange = {
                            cat.value = it
                            // Prefill the field with this category's existing URL.
                            url.value = feeds.value?.obj("feeds")?.str(it) ?: ""
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                    // Trimming on every keystroke means leading and trailing spaces can never be
                    // entered.
                    OutlinedTextField(
                        value = url.value, onValueChange = { url.value = it.trim() },
                        label = { Text("Feed URL (https://)") }, minLines = 2,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "Hosts-file and domain-per-line formats are both accepted.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { editFeed.value = false; scope.launch { saveFeed(cat, url, reload) } },
                    enabled = url.value.startsWith("https://"),
                ) { Text("Add & apply") }
            },
            dismissButton = { TextButton(onClick = { editFeed.value = false }) { Text("Cancel") } },
        )
    }
}

// Starts the launcher activity in a fresh task, then ends this process.
private fun restartApp() {
    // Throws if Tx.app is null, and below if the package has no launch intent.
    val ctx = Tx.app!!
    ctx.startActivity(Intent.makeRestartActivityTask(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!.component))
    // Ending this process after queuing the activity makes it start in a new process.
    Process.killProcess(Process.myPid())
}
