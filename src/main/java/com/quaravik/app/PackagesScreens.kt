/*
 * Lists study packs and edits one, always writing to the server in whole packs. Both screens load
 * GET /packages inside an effect keyed on a reload counter. Every successful write bumps that
 * counter, which cancels any load still running and starts a fresh one. The detail screen also
 * loads the catalogs and finds its pack in the full list by id. On each edit it rewrites the
 * pack's complete app set and site list through savePackageDetail.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

// Study packs: the apps (and sites) that still work during study time.
@Composable
fun PackagesScreen(nav: NavHostController) {
    val packs = remember { mutableStateOf<List<JsonObject>?>(null) }
    val error = remember { mutableStateOf("") }
    val reload = remember { mutableIntStateOf(0) }
    val showNew = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on the counter, so a bump from the error box or after a save reloads the list.
    LaunchedEffect(reload.intValue) {
        try { error.value = ""; packs.value = arr(Api.call("GET", "/packages"), "packages").map(::asObj) } catch (e: Exception) { error.value = e.message ?: "load failed" }
    }
    if (error.value.isNotEmpty()) { ErrorBox(error.value) { reload.intValue++ }; return }
    // Until the first list arrives, only the loading box is drawn.
    val list = packs.value ?: run { LoadingBox(); return }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(16.dp))
            EyebrowBack(t("settings.title")) { nav.popBackStack() }
            PageTitle(t("packs.title"))
            Lead(t("packs.lead"))
            Spacer(Modifier.height(14.dp))
            for (p in list) ProtoCard(Modifier.padding(bottom = 11.dp), 18, onClick = { nav.navigate("package/${str(p, "id")}") }) {
                Column(Modifier.padding(14.dp)) {
                    Text(str(p, "name"), fontWeight = FontWeight.SemiBold)
                    // The counts come from the stored arrays, e.g. three apps and one site read 3
                    // apps · 1 sites.
                    Text("${arr(p, "apps").size} apps · ${arr(p, "domains").size} sites", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
                }
            }
            // Leaves room under the last card so the floating button in the bottom corner does not
            // cover it.
            Spacer(Modifier.height(96.dp))
        }
        // The name is cleared on each open, so the dialog never starts with the previous draft.
        PineFab(t("packs.new"), Modifier.align(Alignment.BottomEnd).padding(20.dp)) { name.value = ""; showNew.value = true }
    }
    // Confirming closes the dialog first, then hands the name state and the reload counter to
    // createPackage in a coroutine.
    if (showNew.value) AlertDialog(
        onDismissRequest = { showNew.value = false },
        title = { Text(t("packs.new")) },
        text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true) },
        confirmButton = { TextButton(enabled = name.value.isNotBlank(), onClick = {
            showNew.value = false; scope.launch { createPackage(name, reload) } }) { Text(t("common.save")) } },
        dismissButton = { TextButton({ showNew.value = false }) { Text(t("common.cancel")) } },
    )
}

/**
 * Loads the catalogs and this pack, then shows the app picker and the site list; each change
 * writes the whole pack and reloads. Delete leaves through deletePackageAndGoBack.
 */
@Composable
fun PackageDetailScreen(nav: NavHostController, id: String) {
    val cats = remember { mutableStateOf<JsonObject?>(null) }
    val pkg = remember { mutableStateOf<JsonObject?>(null) }
    val error = remember { mutableStateOf("") }
    val reload = remember { mutableIntStateOf(0) }
    val search = remember { mutableStateOf("") }
    val newDomain = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(reload.intValue) {
        try {
            error.value = ""
            cats.value = Api.catalogs()
            // There is no single-pack fetch: the whole list is read and searched. If no pack has
            // this id, pkg stays null and the loading box stays up.
            pkg.value = arr(Api.call("GET", "/packages"), "packages").map(::asObj).firstOrNull { str(it, "id") == id }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e  // the next save's reload took over: no failure to show
        } catch (e: Exception) { error.value = e.message ?: "load failed" }
    }
    if (error.value.isNotEmpty()) { ErrorBox(error.value) { reload.intValue++ }; return }
    val c = cats.value ?: run { LoadingBox(); return }
    val p = pkg.value ?: run { LoadingBox(); return }
    // The pack's app ids as strings; the ticked state in the content below is checked against this
    // set.
    val selected = arr(p, "apps").map { it.jsonPrimitive.content }.toSet()
    val domains = arr(p, "domains").map { it.jsonPrimitive.content }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp)) {
        ScreenHeader(str(p, "name"), onBack = { nav.popBackStack() }, actions = {
            TextButton({ scope.launch { deletePackageAndGoBack(id, nav) } }) { Text(t("common.delete"), color = MaterialTheme.colorScheme.error) }
        })
        // The catalogs list every app; the pack's own apps are the ticked ones.
        PackageDetailAppsContent(search, c, selected, scope, id, domains, reload)
        Spacer(Modifier.height(12.dp))
        SecLabel("Sites")
        for (d in domains) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(d, Modifier.weight(1f))
            // List minus removes the first equal entry, and the pack is saved with its apps
            // unchanged.
            TextButton({ savePackageDetail(scope, id, reload, selected, domains - d) }) { Text("×") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(newDomain.value, { newDomain.value = it }, Modifier.weight(1f), label = { Text("Site") }, singleLine = true)
            // The new site is trimmed and lowercased, e.g. " Example.COM " becomes example.com,
            // and appended without a duplicate check. The field clears at once, before the save
            // finishes.
            TextButton(enabled = newDomain.value.isNotBlank(), onClick = {
                savePackageDetail(scope, id, reload, selected, domains + newDomain.value.trim().lowercase()); newDomain.value = ""
            }) { Text(t("common.add")) }
        }
    }
}

// Saves the whole pack: every ticked app and every site.
fun savePackageDetail(scope: CoroutineScope, id: String, reload: MutableIntState, apps: Set<String>, domains: List<String>) {
    // Runs in the caller's scope; a failure is swallowed and reload is not bumped, so the screen
    // keeps the last loaded pack.
    scope.launch {
        try {
            // Example: apps {a1} and domains [x.org] send {"apps":["a1"],"domains":["x.org"]}; the
            // set's iteration order decides the order of the app array.
            Api.call("PUT", "/packages/$id", JsonObject(mapOf("apps" to JsonArray(apps.map(::JsonPrimitive)), "domains" to JsonArray(domains.map(::JsonPrimitive)))))
            // Bumping the counter relaunches the detail screen's load effect.
            reload.intValue++
        } catch (_: Exception) {}
    }
}
