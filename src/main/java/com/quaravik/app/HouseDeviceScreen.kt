/*
 * Shows one household device's detail screen and the server calls behind its buttons.
 * HouseDeviceScreen loads the device and the catalogs, derives a status line, and hands the loaded
 * JSON to four tabs. Every mutation goes through runBusy, which blocks re-entry while a call runs
 * and then bumps a shared reload counter. That counter keys the loading effect, so each successful
 * change re-fetches the device and recomposes the screen. The small helpers at the end issue PATCH
 * and POST requests and turn ISO instants into local clock text and remaining minutes.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ════════════════════════════════════════════════════════════════════════
//  HouseDeviceScreen — house device drilldown.
//
//  Today / Time / Safety / Device tabs over /devices/{id}. WiFi
//  (appliance) rows hide the owner and icon pickers. Member-owned
//  devices are redirected to the member screen.
// ════════════════════════════════════════════════════════════════════════

/** WiFi / home-network device (manual node, no hostname). */
fun isHomeWifi(d: JsonObject): Boolean =
    str(d, "hostname").isEmpty() && bool(d, "is_appliance") && str(d, "ip").isNotEmpty()

/** Hero label: WiFi / hostname / IP / Device. */
@Composable
fun houseDeviceName(d: JsonObject): String {
    // Checked first, so a WiFi row always gets the WiFi label even when it has an IP; otherwise
    // hostname, then IP, then the generic label.
    if (isHomeWifi(d)) return t("house.wifi")
    val host = str(d, "hostname")
    if (host.isNotEmpty()) return host
    val ip = str(d, "ip")
    if (ip.isNotEmpty()) return ip
    return t("house.device")
}

/** Run a mutation, then re-run load; any error clears busy (never locks). */
private fun runBusy(scope: CoroutineScope, busy: MutableState<Boolean>, reload: MutableIntState,
                    block: suspend () -> Unit) {
    // A second tap while a call is running is dropped, not queued; the busy flag is the only guard
    // because some buttons are not disabled.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // If the mutation throws, busy is cleared and the reload is skipped, so the screen keeps
        // its last loaded data.
        try { block() } catch (e: Exception) { busy.value = false; return@launch }
        // Incrementing the counter changes the LaunchedEffect key in HouseDeviceScreen, which
        // re-fetches the device after each successful mutation.
        try { reload.intValue++ } catch (e: Exception) { }
        busy.value = false
    }
}

/**
 * Loads /devices/{id}, redirects member-owned devices, and renders the header, actions, tabs and
 * delete dialog from the loaded JSON.
 */
@Composable
fun HouseDeviceScreen(nav: NavHostController, id: String) {
    var dev by remember { mutableStateOf<JsonObject?>(null) }
    var cats by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    val reload = remember { mutableIntStateOf(0) }
    // Only the tab index is saveable, so it survives configuration changes; the other state is
    // refetched or reset.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    // Set only by the extra-time button, from the returned end instant; a reload does not clear
    // it.
    var until by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val devicePath = "/devices/$id"
    val basePath = "housedevice/$id"

    // Re-runs on every reload increment. dev is not cleared first, so the old content stays on
    // screen until the new response arrives.
    LaunchedEffect(reload.intValue) {
        error = ""
        try {
            cats = Api.catalogs()
            dev = Api.call("GET", devicePath)
        } catch (e: Exception) { error = e.message ?: "load failed" }
    }

    // The error box replaces the screen only when nothing has loaded yet; a failed reload after a
    // successful load leaves the stale device shown.
    if (error.isNotEmpty() && dev == null) { ErrorBox(error) { reload.intValue++ }; return }
    val d = dev
    if (d == null) { LoadingBox(); return }

    // Member-owned device on the generic route: bounce to the correct route.
    val memberId = str(d, "member_id")
    // Appliances stay here even when they have an owner; only non-appliance devices with a
    // member_id are sent to the member screen.
    if (memberId.isNotEmpty() && !bool(d, "is_appliance")) {
        LaunchedEffect(Unit) {
            // popUpTo with inclusive removes this route from the back stack, so Back does not
            // return to a screen that would redirect again.
            nav.navigate("member/$memberId") {
                popUpTo(basePath) { inclusive = true }
            }
        }
        return
    }
    // With no catalogs the screen renders nothing and waits for the next composition.
    val c = cats ?: return   // catalogs still loading

    val wifi = isHomeWifi(d)
    val blocked = bool(d, "is_blocked")
    val window = obj(d, "current_window")
    // Status from is_blocked, extra time, then the active window.
    // Order matters: an explicit pause wins over extra time, which wins over the scheduled window,
    // so a paused device never reads as open.
    val status = when {
        blocked -> t("house.status.paused")
        // minutesUntil truncates, so with 59 seconds left it returns 0 and the status falls
        // through to the window or open label.
        until.isNotEmpty() && minutesUntil(until) > 0 ->
            String.format(t("child.status.extra"), localTime(until))
        window != null && str(window, "type").isNotEmpty() -> {
            val wt = str(window, "type")
            val label = when (wt) {
                "SLEEP" -> t("time.type.bedtime")
                "STUDY" -> t("time.type.study")
                "INTERNET_BLOCKED" -> t("child.status.off")
                else -> t("child.status.open")
            }
            val ends = str(window, "ends_at")
            // A window ending at a parseable instant gives, for SLEEP, the bedtime label plus a
            // space and the formatted until text; an empty ends_at adds nothing.
            label + (if (ends.isNotEmpty()) " " + String.format(t("status.until"), localTime(ends)) else "")
        }
        else -> t("child.status.open")
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("home.section.house")) { nav.popBackStack() }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // WiFi rows always show the home icon, whatever display_icon holds.
            AvatarTile(deviceVector(if (wifi) "home" else str(d, "display_icon")))
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) {
                PageTitle(houseDeviceName(d))
                Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp)
            }
        }
        if (wifi) {
            Text(t("house.wifi.sub"), modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))

        // ── Unapproved device: Approve ──
        if (!bool(d, "approved")) {
            // This button is not disabled while busy; runBusy ignores the tap instead.
            Button(onClick = { runBusy(scope, busy, reload) { approveDevice(devicePath) } },
                modifier = Modifier.fillMaxWidth()) { Text(t("house.approve")) }
            Spacer(Modifier.height(8.dp))
        }

        // ── Extra time + pause/resume ──
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Extra time is offered only while the device is not paused.
            if (!blocked) {
                FilledTonalButton(onClick = {
                    runBusy(scope, busy, reload) { until = grantExtraTime(devicePath) }
                }, modifier = Modifier.weight(1f), enabled = !busy.value) {
                    Text(t("child.extra.add"), fontSize = 13.sp)
                }
            }
            // The current blocked flag is passed along, so the same button toggles between pause
            // and resume.
            Button(onClick = { runBusy(scope, busy, reload) { setDevicePaused(devicePath, blocked) } },
                modifier = Modifier.weight(1f), enabled = !busy.value,
                colors = if (blocked) ButtonDefaults.buttonColors(containerColor = spruceAccents().leaf)
                         else ButtonDefaults.buttonColors()) {
                Text(if (blocked) t("child.resume") else t("child.pause"), fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(14.dp))

        HouseTabs(tab) { tab = it }
        Spacer(Modifier.height(14.dp))
        when (tab) {
            // The Today tab also receives the current reload count along with the device and sites
            // paths.
            0 -> ChildToday(nav, id, reload.intValue, devicePath, "$basePath/sites")
            1 -> ChildTimeTab(nav, id, null, { }, devicePath)
            2 -> ChildSafetyTab(id, devicePath)
            else -> HouseDeviceTab(d, c, wifi, scope, devicePath, busy, reload, nav) { confirmDelete = true }
        }
        Spacer(Modifier.height(24.dp))
    }

    // The dialog closes before the delete coroutine starts; deleteDevice gets nav so it can handle
    // navigation itself.
    if (confirmDelete) {
        AlertDialog(onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { deleteDevice(id, nav) }
                }) { Text(t("house.remove")) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(t("common.cancel")) } },
            title = { Text(t("house.remove")) },
            text = { Text(t("house.remove.sub")) })
    }
}

/**
 * Device tab content: owner and icon pickers for non-WiFi rows, the Private DNS host, router setup
 * for WiFi, and the delete button.
 */
@Composable
private fun HouseDeviceTab(d: JsonObject, c: JsonObject, wifi: Boolean, scope: CoroutineScope,
                           devicePath: String, busy: MutableState<Boolean>, reload: MutableIntState,
                           controller: NavHostController, askDelete: () -> Unit) {
    // Who it belongs to and its icon (device only).
    if (!wifi) {
        // The leading empty id lets the owner be cleared. Picking a member for a non-appliance
        // device makes the next reload redirect to that member's screen.
        val memberOpts = (listOf("" to t("house.owner.none")) +
            arr(c, "members").map { asObj(it) }.map { str(it, "id") to str(it, "name") })
        DropdownField(t("devices.who"), str(d, "member_id"), memberOpts) { mid ->
            runBusy(scope, busy, reload) { setDeviceMember(devicePath, mid) }
        }
        Spacer(Modifier.height(8.dp))
        // Each catalog icon must be a JSON primitive; any other element makes the cast throw.
        val iconChips = arr(c, "icons").map { (it as JsonPrimitive).content }
        // An icon missing from deviceIconEmoji gets a label that starts with a space, for example
        // a name "tv" becomes " tv".
        val iconOpts = iconChips.map { icon -> icon to ((deviceIconEmoji[icon] ?: "") + " " + icon) }
        DropdownField(t("devices.icon"), str(d, "display_icon"), iconOpts) { icon ->
            runBusy(scope, busy, reload) { setDeviceIcon(devicePath, icon) }
        }
    }

    // Private-DNS value.
    if (str(d, "dot_host").isNotEmpty() && !wifi) {
        // Shown only when a dot_host is present and the row is not WiFi.
        SectionCard(t("house.privatedns")) {
            Text(t("house.privatedns.sub"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Text(str(d, "dot_host"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    // Router setup is the only extra entry WiFi rows get; the owner and icon pickers above are
    // skipped for them.
    if (wifi) {
        // Manual router setup lives only on the Device tab.
        HubRow(Icons.Outlined.Router, t("house.router"), t("house.router.sub")) { controller.navigate("routersetup") }
    }

    // ── Remove / delete ──
    Spacer(Modifier.height(8.dp))
    // Only raises the confirmation flag in HouseDeviceScreen; nothing is deleted until the dialog
    // is confirmed.
    TextButton(onClick = askDelete, modifier = Modifier.fillMaxWidth()) {
        Text(t("house.remove"))
    }
}

/**
 * The label order fixes the indices that HouseDeviceScreen's when maps to Today, Time, Safety and
 * Device.
 */
@Composable
private fun HouseTabs(i: Int, onSelect: (Int) -> Unit) {
    SegTabs(listOf(t("child.tab.today"), t("child.tab.time"), t("child.tab.safety"), t("house.tab.device")),
        i, onSelect)
}

/**
 * An empty memberId is sent as an empty string, which is how the none option clears the owner.
 */
suspend fun setDeviceMember(path: String, memberId: String) { Api.call("PATCH", path, mapOf("member_id" to memberId)) }

suspend fun setDeviceIcon(path: String, icon: String) { Api.call("PATCH", path, mapOf("display_icon" to icon)) }

/** Extra time for the device: a timed TEMP_ALLOW override; returns when it ends (ISO). */
suspend fun grantExtraTime(path: String, minutes: Int = 30): String {
    // The default is 30 minutes unless the caller passes another duration.
    val res = Api.call("POST", "$path/overrides", mapOf("kind" to "TEMP_ALLOW", "duration_minutes" to minutes))
    // With no ends_at in the reply, the end is estimated locally; 30 minutes gives now plus 1800
    // seconds, as ISO text that minutesUntil can parse.
    return str(res, "ends_at").ifEmpty { java.time.Instant.now().plusSeconds(minutes * 60L).toString() }
}

/** An ISO instant as local "HH:mm"; the text itself when it does not parse. */
fun localTime(iso: String): String = runCatching {
    // Instant.parse needs a UTC or offset instant, so text without one fails and is shown
    // unchanged.
    java.time.format.DateTimeFormatter.ofPattern("HH:mm").withZone(java.time.ZoneId.systemDefault()).format(java.time.Instant.parse(iso))
}.getOrDefault(iso)

/** Minutes from now until the ISO instant; 0 when it does not parse. */
fun minutesUntil(iso: String): Long = runCatching {
    // Durations are truncated toward zero, so 90 seconds gives 1, and past instants give zero or
    // negative values.
    java.time.Duration.between(java.time.Instant.now(), java.time.Instant.parse(iso)).toMinutes()
}.getOrDefault(0L)
