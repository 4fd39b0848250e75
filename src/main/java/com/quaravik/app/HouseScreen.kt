/*
 * Shows the household's devices as a filterable list in sections, with dialogs to add a device and
 * to assign one. A LaunchedEffect keyed on a retry counter and the filter loads catalogs, devices
 * and members through Api. An error shows ErrorBox, and a list not yet loaded shows LoadingBox.
 * Every change (adding, assigning, a DevCard change) goes to the server and then bumps the shared
 * retry counter, which reruns the load, so the screen always redraws from the server. The accessor
 * functions at the end read and write the same MutableState holders the screen uses.
 */
package com.quaravik.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

// The house view: a filter strip over the device list, split into sections.
// "＋ Add a device" is a FAB; tapping a device opens a dialog that assigns it
// to a member or marks it as an appliance.
@Composable
fun HouseScreen(nav: NavHostController, modifier: Modifier = Modifier) {
    var devices by remember { mutableStateOf<List<JsonObject>?>(null) }
    var members by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var catalogs by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    // The counter is kept as a MutableIntState object rather than only a delegated var, so the
    // holder itself can be passed to assignMemberToDevice and patchApplianceAndReload. retryNonce
    // reads and writes that same state.
    val retry = remember { mutableIntStateOf(0) }
    var retryNonce by retry
    // Filter strip: which slice of the roster is shown. Default "" = All.
    var filter by rememberSaveable { mutableStateOf("") }
    var showAdd by remember { mutableStateOf(false) }
    var assignFor by remember { mutableStateOf<JsonObject?>(null) }
    val scope = rememberCoroutineScope()

    // An unknown key falls through to true, so "" shows everything. The slices can overlap: an
    // unapproved device with is_blocked set matches both "attention" and "paused".
    fun matches(d: JsonObject): Boolean = when (filter) {
        "attention" -> !d.bool("approved") || d.str("auth_state") == "FAILED"
        "online" -> d.bool("approved") && !d.bool("is_blocked")
        "paused" -> d.bool("is_blocked")
        else -> true
    }

    // Changing either key cancels the running block and starts a new one. Picking a filter chip
    // therefore refetches from the network even though the filtering itself happens locally.
    LaunchedEffect(retryNonce, filter) {
        try {
            error = ""
            // Passes false on the first load and true once the counter has been bumped, for
            // example after a retry or an add. If this call throws, devices and members are not
            // fetched and the error is shown.
            catalogs = Api.catalogs(retryNonce > 0)
            devices = Api.call("GET", "/devices").arr("devices").map { it.asObj() }
            // Members are optional: a failed fetch just leaves the list empty.
            members = runCatching {
                Api.call("GET", "/members").arr("members").map { it.asObj() }
            }.getOrDefault(emptyList())
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e  // a newer load (a filter chip, a retry) took over: no failure to show
        } catch (e: Exception) { error = e.message ?: "load failed" }
    }
    if (error.isNotEmpty()) {
        // The retry callback bumps the nonce, which clears the error at the start of the rerun
        // effect.
        ErrorBox(error) { retryNonce++ }
        return
    }
    // run with return leaves the whole composable early, so nothing below ever sees a null list.
    val list = devices ?: run { LoadingBox(); return }

    // Add-a-device dialog: name, icon, profile and group.
    if (showAdd) {
        val cat = catalogs
        // These remember calls sit inside the showAdd branch. Closing the dialog drops them from
        // composition, so reopening it starts with empty fields and the "phone" icon.
        var name by remember { mutableStateOf("") }
        var icon by remember { mutableStateOf("phone") }
        var profileId by remember { mutableStateOf("") }
        var groupId by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAdd = false },
            title = { Text(t("devices.add")) },
            text = {
                Column {
                    OutlinedTextField(
                        value = name, onValueChange = { name = it },
                        label = { Text(t("devices.name")) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    // If catalogs is null, the only choice offered is "phone". An icon key with no
                    // emoji entry gets an empty prefix, so a key "tv" with no emoji is labelled "
                    // tv".
                    val icons = cat?.arr("icons")?.map { it.jsonPrimitive.content } ?: listOf("phone")
                    val iconList = icons.map { k ->
                        k to "${deviceIconEmoji[k] ?: ""} $k"
                    }
                    DropdownField("Icon", icon, iconList) { icon = it }
                    Spacer(Modifier.height(8.dp))
                    val profiles = cat?.arr("profiles")?.map { it.asObj() }
                        ?.map { it.str("id") to it.str("name") } ?: emptyList()
                    // The empty id comes first and is the initial profileId, so an untouched
                    // dropdown sends "" as profile_id. The same holds for group_id.
                    DropdownField("Profile", profileId,
                        listOf("" to "Inherit from group/network") + profiles) { profileId = it }
                    Spacer(Modifier.height(8.dp))
                    val groups = cat?.arr("groups")?.map { it.asObj() }
                        ?.map { it.str("id") to it.str("name") } ?: emptyList()
                    DropdownField("Group", groupId,
                        listOf("" to "No group") + groups) { groupId = it }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "The device is created approved with its personal DoH address ready to copy \u2014 no need to wait for it to be detected.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showAdd = false
                    scope.launch {
                        // A failure shows a toast; the reload below runs either way, so the list
                        // shows the server's real state rather than an optimistic one.
                        runCatching {
                            Api.call("POST", "/devices", mapOf(
                                "name" to name, "display_icon" to icon,
                                "profile_id" to profileId, "group_id" to groupId))
                        }.onFailure { Tx.toast("Failed: ${it.message}") }
                        // This runs after the POST returns, whether it succeeded or failed, so the
                        // list always reloads.
                        retryNonce++
                    }
                }) { Text(t("devices.add")) }
            },
            dismissButton = { TextButton(onClick = { showAdd = false }) { Text(t("common.cancel")) } },
        )
    }

    // One-tap filter strip: "All" plus one chip per state; counts are that
    // slice's population.
    val filters = listOf(
        "" to t("devices.filter.all"),
        "attention" to t("status.new"),
        "online" to t("common.online"),
        "paused" to t("status.paused"),
    )

    // Bucket the roster into sections, applying the filter strip first
    // (a filter like "Paused" can leave a section empty).
    val shown = list.filter { matches(it) }
    // A device needs approval before it can count as anyone's or anything's,
    // so unapproved ones are listed apart.
    val unapproved = list.filter { !it.bool("approved") || it.str("auth_state") == "FAILED" }
    // unapproved is taken from the full list, not from shown. This means the needs-you section
    // ignores the filter strip. The three sections below take only filtered devices and exclude
    // unapproved ones, so no device appears twice. The `!in` test is a linear equality scan over
    // unapproved.
    val appliances = shown.filter { it.bool("is_appliance") && it !in unapproved }
    val memberDevices = shown.filter { !it.bool("is_appliance") && it.str("member_id").isNotEmpty() && it !in unapproved }
    val unassigned = shown.filter { !it.bool("is_appliance") && it.str("member_id").isEmpty() && it !in unapproved }

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Header + filter strip above the list; the FAB sits over the list.
            Column(Modifier.padding(horizontal = 20.dp)) {
                Spacer(Modifier.height(16.dp))
                EyebrowBack(t("common.back")) { nav.popBackStack() }
                Spacer(Modifier.height(8.dp))
                PageTitle(t("house.title"))
                Lead(t("house.lead"))
                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // This repeats the rules in matches(). Change the two together or the counts
                    // will disagree with the list. With two blocked devices the chip reads "Paused
                    // · 2". "All" never shows a count, and a count of zero shows the bare label.
                    filters.forEach { (key, label) ->
                        val n = list.count { d ->
                            when (key) {
                                "attention" -> !d.bool("approved") || d.str("auth_state") == "FAILED"
                                "online" -> d.bool("approved") && !d.bool("is_blocked")
                                "paused" -> d.bool("is_blocked")
                                else -> true
                            }
                        }
                        ProtoChip(
                            if (n > 0 && key.isNotEmpty()) "$label · $n" else label,
                            filter == key,
                        ) { filter = key }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }

            // When the filtered slice is empty, EmptyDevices replaces the whole list. It receives
            // the current filter key and a callback that opens the add dialog.
            if (shown.isEmpty()) {
                EmptyDevices(filter) { showAdd = true }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
                ) {
                    // Each section header is added only when its section has rows, so a filter
                    // that empties a section leaves no orphan heading.
                    if (unapproved.isNotEmpty()) item {
                        // The new-device callout says what attention means
                        // before the rows.
                        Callout(t("devices.callout.new"))
                        Spacer(Modifier.height(4.dp))
                        FamSection(t("devices.needsyou"))
                    }
                    // Rows are keyed by "id", which is unique, where two devices may share an address or
                    // have none.
                    items(unapproved, key = { it.str("id") }) { d ->
                        DevCard(d, members, nav, scope, { retryNonce++ }) { assignFor = d }
                    }
                    // Every section passes the same callbacks. onChange reloads through the
                    // counter, and onAssign opens the assign dialog for that row.
                    if (appliances.isNotEmpty()) item {
                        FamSection(t("house.appliances"))
                    }
                    items(appliances, key = { it.str("id") }) { d ->
                        DevCard(d, members, nav, scope, { retryNonce++ }) { assignFor = d }
                    }
                    if (memberDevices.isNotEmpty()) item {
                        FamSection(t("house.familydevices"))
                    }
                    items(memberDevices, key = { it.str("id") }) { d ->
                        DevCard(d, members, nav, scope, { retryNonce++ }) { assignFor = d }
                    }
                    if (unassigned.isNotEmpty()) item {
                        Spacer(Modifier.height(4.dp))
                        FamSection(t("house.unassigned"))
                    }
                    items(unassigned, key = { it.str("id") }) { d ->
                        DevCard(d, members, nav, scope, { retryNonce++ }) { assignFor = d }
                    }
                }
            }
        }
        // ＋ Add a device — the pine pill over the scrolling list.
        PineFab(t("devices.add"), Modifier.align(Alignment.BottomEnd).padding(20.dp)) { showAdd = true }
    }

    // Assign dialog: pick the member the device belongs to, or mark it as an
    // appliance.
    val assignDevice = assignFor
    // The local copy of assignFor lets the lambdas below use a non-null device even after the
    // state is cleared.
    if (assignDevice != null) {
        AlertDialog(
            onDismissRequest = { assignFor = null },
            title = {
                Text(assignDevice.str("hostname").ifEmpty { assignDevice.str("ip") })
            },
            text = {
                Column {
                    for (m in members) {
                        Text(
                            "${deviceIconEmoji[m.str("icon")] ?: ""}  ${m.str("name")}",
                            Modifier.fillMaxWidth().clickable {
                                // Clearing assignFor closes the dialog at once. The retry holder
                                // goes to the helper rather than a callback.
                                assignFor = null
                                scope.launch { assignMemberToDevice(assignDevice, m.str("id"), retry) }
                            }.padding(vertical = 10.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The appliance option is always listed after the members, so it is offered
                    // even when members is empty because its fetch failed.
                    Text(
                        "📺  ${t("house.appliance.mark")}",
                        Modifier.fillMaxWidth().clickable {
                            assignFor = null
                            scope.launch { patchApplianceAndReload(assignDevice, retry) }
                        }.padding(vertical = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { assignFor = null }) { Text(t("common.cancel")) }
            },
        )
    }
}

// One row of the house list: the device card, whose it is, and (once approved) the assign button.
@Composable
fun DevCard(d: JsonObject, members: List<JsonObject>, nav: NavHostController, scope: CoroutineScope, onChange: () -> Unit, onAssign: () -> Unit) {
    // Adds an owner line and an assign button under DeviceCard, and passes the reload callback
    // straight through.
    Column {
        DeviceCard(d, nav, scope, onChange = onChange)
        // An appliance is labelled with the mark-as-appliance text. Otherwise the owner is the
        // member whose id equals member_id, or "" when none matches, and then no owner line is
        // drawn.
        val owner = if (d.bool("is_appliance")) t("house.appliance.mark")
            else members.firstOrNull { it.str("id") == d.str("member_id") }?.str("name") ?: ""
        if (owner.isNotEmpty()) Text(owner, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 14.dp, bottom = 6.dp))
        // Only approved devices get the assign button, matching the screen's rule that an
        // unapproved device can't belong to anyone.
        if (d.bool("approved")) TextButton(onClick = onAssign) { Text(t("house.assign")) }
    }
}

// State accessors of the house screen's pieces.
internal fun houseScreenReload(s: MutableIntState): Int = s.intValue
/**
 * Writes go through the state holder, so any composable reading that state recomposes.
 */
internal fun setHouseScreenReload(s: MutableIntState, v: Int) { s.intValue = v }
internal fun setHouseScreenShowAdd(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun houseScreenName(s: MutableState<String>): String = s.value
internal fun houseScreenIcon(s: MutableState<String>): String = s.value
internal fun houseScreenProfileId(s: MutableState<String>): String = s.value
internal fun houseScreenGroupId(s: MutableState<String>): String = s.value
internal fun setHouseScreenAssignFor(s: MutableState<JsonObject?>, v: JsonObject?) { s.value = v }
/**
 * Returns HouseScreenReloadAction built on the given reload state, typed as a plain function.
 */
internal fun houseReloadHandler(reload: MutableIntState): () -> Unit = HouseScreenReloadAction(reload)
