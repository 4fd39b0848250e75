/*
 * Renders a settings screen listing device groups and network cards, where each network's default
 * profile can be chosen and groups can be added, renamed, re-profiled or deleted in a dialog. One
 * LaunchedEffect keyed on the reload counter fetches the catalogs, groups and networks, and every
 * successful save or delete bumps that counter so the effect runs again and the lists refresh. The
 * editing state drives the dialog: null hides it, an existing group object edits that group, and
 * an empty object starts a new group. Failures in these actions are reported through toastOk
 * rather than through the screen's error state.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun GroupsScreen(nav: NavHostController) {
    // Null means the first load has not finished, which shows LoadingBox; an empty list means the
    // load succeeded with no groups.
    val groups = remember { mutableStateOf<List<JsonObject>?>(null) }
    val networks = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val catalogs = remember { mutableStateOf<JsonObject?>(null) }
    val error = remember { mutableStateOf("") }
    // Acts only as the LaunchedEffect key: incrementing it cancels and restarts the fetch, so it
    // is the refresh trigger for the retry button and every mutation.
    val reload = remember { mutableIntStateOf(0) }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val scope = rememberCoroutineScope()
    // The three requests run one after another, so the first exception skips the rest and leaves
    // earlier values in place.
    LaunchedEffect(reload.intValue) {
        try {
            error.value = ""
            catalogs.value = Api.catalogs(force = true)
            groups.value = arr(Api.call("GET", "/groups"), "groups").map { asObj(it) }
            networks.value = arr(Api.call("GET", "/networks"), "networks").map { asObj(it) }
        } catch (e: Exception) {
            error.value = e.message ?: "load failed"
        }
    }
    // The retry callback bumps reload to rerun the effect, which also clears the message; the
    // early return keeps the list and dialog out of composition while an error is shown.
    if (error.value.isNotEmpty()) { ErrorBox(error.value) { reload.intValue++ }; return }
    val gs = groups.value ?: run { LoadingBox(); return }
    // The effect assigns catalogs before groups, so once groups is non-null this null check is not
    // hit after a successful load.
    val cat = catalogs.value ?: return
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            EyebrowBack(t("settings.title")) { nav.popBackStack() }
            Spacer(Modifier.height(8.dp))
            PageTitle(t("groups.title"))
            Lead(t("groups.lead"))
            Spacer(Modifier.height(16.dp))
            for (g in gs) {
                // A group whose profile_id matches no catalog profile, including a blank one, gets
                // null here and is labelled "inherit" in the row subtitle.
                val profile = arr(cat, "profiles").map { asObj(it) }
                    .find { str(it, "id") == str(g, "profile_id") }
                ProtoRow(
                    deviceVector("home"),
                    str(g, "name"),
                    "${int_(g, "device_count")} devices · ${profile?.let { str(it, "name") } ?: "inherit"}",
                    onClick = { editing.value = g }
                )
            }
            for (n in networks.value) {
                ProtoCard(Modifier.padding(bottom = 11.dp), 18) {
                    Column(Modifier.padding(14.dp)) {
                        Text("Network: ${str(n, "name")} (${int_(n, "device_count")} devices)", fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.padding(3.dp))
                        val cur = str(n, "default_profile_id")
                        // The leading empty-id option lets the network's default be cleared.
                        val opts = listOf("" to "None (block until assigned)") +
                            arr(cat, "profiles").map { asObj(it) }.map { str(it, "id") to str(it, "name") }
                        DropdownField("Default profile", cur, opts) { v ->
                            scope.launch { try {
                                // An empty selection goes out as JSON null through ifEmpty, so
                                // choosing "None" sends null, not an empty string.
                                Api.call("POST", "/networks/${Api.enc(str(n, "id"))}/protection", mapOf("default_profile_id" to v.ifEmpty { null }))
                                toastOk("${str(n, "name")} profile saved")
                                reload.intValue++
                            } catch (e: Exception) { toastOk(e.message ?: "failed") } }
                        }
                    }
                }
            }
            Spacer(Modifier.height(96.dp))
        }
        PineFab(t("common.add"), Modifier.align(Alignment.BottomEnd).padding(20.dp)) {
            // An empty object has no id, so the dialog below treats it as a new group.
            editing.value = JsonObject(mapOf())
        }
    }
    // Group editor dialog: name from the preset pool, the network for a new
    // group only, the profile override, and delete only for an existing group.
    val e = editing.value
    if (e != null) {
        // Blank id is the only marker that separates creating from editing.
        val isNew = str(e, "id").isEmpty()
        // Keying remember on the edited object resets these fields whenever a different group, or
        // a fresh new-group object, opens the dialog.
        val name = remember(e) { mutableStateOf(str(e, "name")) }
        val pid = remember(e) { mutableStateOf(str(e, "profile_id")) }
        val nid = remember(e) {
            mutableStateOf(str(e, "network_id").ifEmpty {
                // A new group starts on the first catalog network; with no networks the value is
                // an empty string.
                arr(cat, "networks").map { asObj(it) }.firstOrNull()?.let { str(it, "id") } ?: ""
            })
        }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text(if (isNew) "New group" else "Edit group") },
            text = {
                Column {
                    // Names can only be picked from the catalog's group_name_slots list, each slot
                    // serving as both value and label.
                    DropdownField("Name",
                        name.value,
                        arr(cat, "group_name_slots").map { it.jsonPrimitive.content }.map { it to it }
                    ) { choice -> name.value = choice }
                    Spacer(Modifier.padding(4.dp))
                    if (isNew) {
                        DropdownField("Network",
                            nid.value,
                            arr(cat, "networks").map { asObj(it) }.map { str(it, "id") to str(it, "name") }
                        ) { choice -> nid.value = choice }
                        Spacer(Modifier.padding(4.dp))
                    }
                    DropdownField("Profile",
                        pid.value,
                        listOf("" to "Inherit from network") +
                            arr(cat, "profiles").map { asObj(it) }.map { str(it, "id") to str(it, "name") }
                    ) { choice -> pid.value = choice }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    editing.value = null
                    scope.launch { try {
                        // Unlike the network route, a blank profile_id is sent as an empty string
                        // here.
                        val body = mutableMapOf<String, Any?>("name" to name.value, "profile_id" to pid.value)
                        // The network is sent only on create, since the dialog shows the network
                        // picker only for new groups.
                        if (isNew) body["network_id"] = nid.value
                        // The name is read into a local before the suspending call so the toast
                        // uses the submitted value.
                        val nm = name.value
                        if (isNew) Api.call("POST", "/groups", body)
                        else Api.call("PATCH", "/groups/${Api.enc(str(e, "id"))}", body)
                        // Save is disabled while the name is empty, so a nameless group is never
                        // submitted.
                        toastOk(if (isNew) "group added" else "$nm updated")
                        reload.intValue++
                    } catch (e: Exception) { toastOk(e.message ?: "failed") } }
                }, enabled = name.value.isNotEmpty()) { Text(t("common.save")) }
            },
            dismissButton = {
                Row {
                    // Delete is offered only for an existing group, because a new one has no id
                    // for the URL.
                    if (!isNew) {
                        TextButton(onClick = {
                            editing.value = null
                            scope.launch { try {
                                Api.call("DELETE", "/groups/${Api.enc(str(e, "id"))}")
                                toastOk("group removed")
                                reload.intValue++
                            } catch (x: Exception) { toastOk(x.message ?: "failed") } }
                        }) { Text("Delete") }
                    }
                    // Cancel just clears editing, which removes the dialog and discards the local
                    // field state.
                    TextButton(onClick = { editing.value = null }) { Text(t("common.cancel")) }
                }
            },
        )
    }
}
