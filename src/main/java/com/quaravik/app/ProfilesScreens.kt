/*
 * Shows the access plans stored under the catalogs' "profiles" array as a list screen and a
 * per-plan detail screen. Each screen keeps its catalogs JSON, an error text and a reload counter
 * in remembered state. A LaunchedEffect keyed on that counter fetches the catalogs, passing force
 * only once the counter is above zero. A load error shows ErrorBox, and no data yet shows
 * LoadingBox. Edits run in the screen's coroutine scope and then bump the same counter, so the
 * effect runs again and redraws from fresh data. profileActionOf works out each app's effective
 * action, and putProfileApps sends a batch of app actions for one plan.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// Access plans live in the catalogs: the list and the detail read catalogs.profiles.
@Composable
fun ProfilesScreen(nav: NavHostController) {
    // Null until the first load succeeds, and kept through later reloads so the list stays on
    // screen while a refresh runs.
    val cats = remember { mutableStateOf<JsonObject?>(null) }
    val error = remember { mutableStateOf("") }
    // Bumping this counter is the only way to refetch. A value of 0 means the first load, so it is
    // the only case that does not force.
    val reload = remember { mutableIntStateOf(0) }
    val showNew = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Changing the key cancels the running load and starts a new one. That is why cancellation is
    // rethrown below and not shown as an error.
    LaunchedEffect(reload.intValue) {
        try { error.value = ""; cats.value = Api.catalogs(force = reload.intValue > 0) }
        catch (e: kotlinx.coroutines.CancellationException) { throw e }   // the next change's reload took over
        catch (e: Exception) { error.value = e.message ?: "load failed" }
    }
    // Retry bumps the counter, so the next fetch is forced.
    if (error.value.isNotEmpty()) { ErrorBox(error.value) { reload.intValue++ }; return }
    val c = cats.value ?: run { LoadingBox(); return }
    val profiles = arr(c, "profiles").map(::asObj)
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(16.dp))
            EyebrowBack(t("settings.title")) { nav.popBackStack() }
            PageTitle(t("access.title"))
            Lead(t("access.lead"))
            Spacer(Modifier.height(14.dp))
            // Each card opens the detail route "profile/<id>" for its plan.
            for (p in profiles) ProtoCard(Modifier.padding(bottom = 11.dp), 18, onClick = { nav.navigate("profile/${str(p, "id")}") }) {
                Column(Modifier.padding(14.dp)) {
                    Text(str(p, "name"), fontWeight = FontWeight.SemiBold)
                    // Only the exact value "BLOCK" gives the block text. Any other default_action,
                    // including an empty one, reads as allow.
                    Text(if (str(p, "default_action") == "BLOCK") "Block everything else" else "Allow everything else",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
                }
            }
            // Bottom space so the last card can scroll clear of the floating button placed over
            // this column.
            Spacer(Modifier.height(96.dp))
        }
        PineFab(t("access.newplan"), Modifier.align(Alignment.BottomEnd).padding(20.dp)) { showNew.value = true }
    }
    if (showNew.value) {
        // A new plan starts blank or as a copy of an existing one.
        val template = remember { mutableStateOf("") }
        val name = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showNew.value = false },
            title = { Text(t("access.new")) },
            text = { Column {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                // The first option has the empty key "" for Blank, and the existing plans follow
                // as id to name pairs.
                DropdownField("Template", template.value, listOf("" to "Blank") + profiles.map { str(it, "id") to str(it, "name") }) { template.value = it }
            } },
            confirmButton = { TextButton(enabled = name.value.isNotBlank(), onClick = {
                showNew.value = false; scope.launch { createProfile(template, name, reload) } }) { Text(t("common.save")) } },
            dismissButton = { TextButton({ showNew.value = false }) { Text(t("common.cancel")) } },
        )
    }
}

@Composable
fun ProfileDetailScreen(nav: NavHostController, id: String) {
    val cats = remember { mutableStateOf<JsonObject?>(null) }
    val error = remember { mutableStateOf("") }
    val reload = remember { mutableIntStateOf(0) }
    // Names of the app groups whose cards are expanded. Tapping a card adds or removes its name.
    val open = remember { mutableStateOf(setOf<String>()) }
    val renaming = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val deleteError = remember { mutableStateOf("") }
    val confirmDelete = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(reload.intValue) {
        try { error.value = ""; cats.value = Api.catalogs(force = reload.intValue > 0) }
        catch (e: kotlinx.coroutines.CancellationException) { throw e }   // the next change's reload took over
        catch (e: Exception) { error.value = e.message ?: "load failed" }
    }
    if (error.value.isNotEmpty()) { ErrorBox(error.value) { reload.intValue++ }; return }
    val c = cats.value ?: run { LoadingBox(); return }
    // If no plan has this id (for example right after a delete, before navigation pops), the
    // screen shows the spinner instead of failing.
    val prof = arr(c, "profiles").map(::asObj).firstOrNull { str(it, "id") == id } ?: run { LoadingBox(); return }
    val defaultAct = str(prof, "default_action")
    // A plan without an "apps" object counts as having no per-app entries, so every app falls back
    // to the default action.
    val currentApps = obj(prof, "apps") ?: JsonObject(emptyMap())
    // Catalog apps bucketed by their "group" field. Every bucket has at least one app, because
    // groupBy creates no empty groups.
    val byGroup = arr(c, "apps").map(::asObj).groupBy { str(it, "group") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("access.title")) { nav.popBackStack() }
        PageTitle(str(prof, "name"))
        // The rename field is prefilled with the current name each time the dialog opens.
        TextButton({ newName.value = str(prof, "name"); renaming.value = true }) { Text(t("access.rename")) }
        Lead(t("access.detail.lead"))
        // Receives the same scope and reload counter, so its edits refresh this screen the same
        // way.
        ProfileDetailContent(prof, scope, id, c, reload)
        SecLabel(t("access.apps"))
        // Sorting the keys keeps the group order stable across reloads.
        for (g in byGroup.keys.sorted()) {
            val apps = byGroup[g]
            // One action for the whole group, or MIXED when its apps differ.
            val uniform = apps!!.map { profileActionOf(currentApps, defaultAct, str(it, "key")) }.toSet().singleOrNull() ?: "MIXED"
            ProtoCard(Modifier.padding(bottom = 10.dp), 18, onClick = { open.value = if (g in open.value) open.value - g else open.value + g }) {
                ProfileDetailAppsContent(g in open.value, apps, g, uniform, scope, id, reload, currentApps, defaultAct)
            }
        }
        TextButton({ confirmDelete.value = true }) { Text(t("common.delete"), color = MaterialTheme.colorScheme.error) }
        if (deleteError.value.isNotEmpty()) Text(deleteError.value, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(24.dp))
    }
    if (renaming.value) AlertDialog(
        onDismissRequest = { renaming.value = false },
        title = { Text(t("access.rename")) },
        text = { OutlinedTextField(newName.value, { newName.value = it }, label = { Text("Name") }, singleLine = true) },
        confirmButton = { TextButton(enabled = newName.value.isNotBlank(), onClick = {
            renaming.value = false; scope.launch { saveProfileName(id, newName, reload) } }) { Text(t("common.save")) } },
        dismissButton = { TextButton({ renaming.value = false }) { Text(t("common.cancel")) } },
    )
    // The dialog closes before deleteProfile runs, and any failure text lands in deleteError,
    // which the column shows under the delete button.
    if (confirmDelete.value) AlertDialog(
        onDismissRequest = { confirmDelete.value = false },
        title = { Text("${t("common.delete")} ${str(prof, "name")}?") },
        confirmButton = { TextButton({ confirmDelete.value = false; scope.launch { deleteProfile(id, nav, deleteError) } }) {
            Text(t("common.delete"), color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton({ confirmDelete.value = false }) { Text(t("common.cancel")) } },
    )
}

// The action an app gets in a plan: its own entry, else the plan's default.
fun profileActionOf(currentApps: JsonObject, defaultAct: String, key: String): String = currentApps.str(key).ifEmpty { defaultAct }

// Sets the given apps of a plan to ALLOW or BLOCK; the other apps keep their entries.
fun putProfileApps(scope: CoroutineScope, id: String, reload: MutableIntState, apps: Map<String, String>) {
    // Runs in the caller's scope, so leaving the screen cancels a pending write.
    scope.launch {
        try {
            // The body nests the pairs under "apps". For example, mapOf("x" to "BLOCK") is sent as
            // {"apps":{"x":"BLOCK"}}.
            Api.call("PUT", "/profiles/$id/apps", buildJsonObject { putJsonObject("apps") { apps.forEach { (k, v) -> put(k, v) } } })
            Api.catalogs(true)
        } catch (_: Exception) {}
        // The counter is bumped whether or not the calls above threw, so the screen reloads either
        // way.
        reload.intValue++
    }
}
