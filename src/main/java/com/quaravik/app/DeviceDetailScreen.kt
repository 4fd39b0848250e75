/*
 * Shows the detail page for one network device and lets an admin change it. A keyed effect loads
 * the catalogs and the device JSON, and bumping the reload counter re-runs it. Unassigned devices
 * and appliances are sent on to the house device route. Every other device gets a column of
 * sections: header, approval, a member link, controls, assignment, secure DNS, app enrollment,
 * watch, current window, removal and 24-hour stats. Each edit is handed to patchDevice along with
 * reloadState, and the duration dialogs are drawn after the column, driven by two flags that the
 * buttons and helpers share.
 */
package com.quaravik.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun DeviceDetailScreen(nav: NavHostController, id: String) {
    // A null device means nothing has loaded yet, and the let below falls through to LoadingBox.
    // Because the effect never clears dev or cats, a later reload keeps showing the old data
    // instead of the spinner.
    var dev by remember { mutableStateOf<JsonObject?>(null) }
    var cats by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf("") }
    // The MutableIntState object is kept as well as the delegated var because helpers such as
    // patchDevice and DeviceDetailContent take the state itself, while this function only reads
    // and increments it.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    // The dialog flags are also kept as State objects so DeviceDetailContent and the duration
    // setters can change them. The delegated vars are used for local reads and writes.
    val showStudyState = remember { mutableStateOf(false) }
    var showStudy by showStudyState
    val showTempState = remember { mutableStateOf(false) }
    var showTemp by showTempState
    val scope = rememberCoroutineScope()
    // Keyed on reload, so each increment cancels any running load and starts a new one. The
    // catalogs are fetched before the device, so if that call throws, the device is not requested
    // and only err is set.
    LaunchedEffect(reload) {
        try { err=""; cats=Api.catalogs(); dev=Api.call("GET","/devices/$id") }
        catch (e: Exception) { err = e.message ?: "load failed" }
    }
    // An error replaces the whole screen. Retry increments reload, and the relaunched effect
    // clears err first so the normal layout comes back.
    if (err.isNotEmpty()) { ErrorBox(err) { reload++ }; return }
    dev?.let { d ->
        // Unassigned devices and appliances are shown on the house device page instead.
        if (str(d, "member_id").isEmpty() || bool(d, "is_appliance")) {
            // Keyed on id, so the navigation runs once for this device rather than on every
            // recomposition. Popping device/$id inclusively takes this page off the back stack, so
            // pressing back does not come here and redirect again.
            LaunchedEffect(id) {
                nav.navigate("housedevice/$id") { popUpTo("device/$id") { inclusive = true } }
            }
            return
        }
        // This return leaves DeviceDetailScreen itself, because let is inline, so a loaded device
        // without catalogs draws nothing at all rather than LoadingBox.
        val c = cats ?: return
        // Each duration arrives as a JSON primitive and is parsed with toInt, so ["0","30","60"]
        // gives [0, 30, 60]. A non-integer entry throws during composition.
        val durList = arr(c, "durations_minutes").map { it.jsonPrimitive.content.toInt() }
        Column(Modifier.fillMaxSize().padding(14.dp).verticalScroll(rememberScrollState())) {
            // The title falls back to the IP address when hostname is empty.
            ScreenHeader(str(d, "hostname").ifEmpty { str(d, "ip") }, { nav.popBackStack() })
            Text("${str(d,"ip")}  ·  ${str(d,"mac").ifEmpty{"no MAC"}}  ·  ${str(d,"auth_state")}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The approve button appears only while approved is false, and it sends a patch
            // setting approved to true.
            if (!bool(d,"approved")) {
                Spacer(Modifier.height(10.dp))
                Button(onClick = { patchDevice(scope,id,reloadState,buildJsonObject { put("approved", jbool(true)) }) }, modifier = Modifier.fillMaxWidth()){ TText("devices.approve") }
            }
            // A device owned by a member (not an appliance) links to that member's page.
            val hasChild = str(d, "member_id").isNotEmpty() && !bool(d, "is_appliance")
            // The server's member_name is preferred. If it is empty, the name is looked up by
            // member_id in the catalog's members list. With no match it stays "", and that empty
            // string is then formatted into the card texts.
            var memberName = str(d, "member_name")
            if (memberName.isEmpty()) {
                val mid = str(d, "member_id")
                memberName = arr(c, "members").map { asObj(it) }
                    .firstOrNull { str(it, "id") == mid }?.let { str(it, "name") } ?: ""
            }
            if (hasChild) {
                ProtoCard(
                    Modifier.padding(bottom = 12.dp),
                    18,
                    { nav.navigate("member/${str(d, "member_id")}") }
                ) {
                    Row(
                        Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            // The translated template gets the member name through String.format,
                            // so the template must hold a matching placeholder.
                            Text(String.format(t("device.child.title"), memberName), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            Text(String.format(t("device.child.sub"), memberName), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Chevron()
                    }
                }
            }

            // Quick actions for this device.
            val deviceTitle = if (hasChild) t("device.thisdevice") else "Controls"
            SectionCard(deviceTitle) {
                // The state objects themselves are passed down so the shared content can trigger a
                // reload or open the study dialog.
                DeviceDetailContent(d, scope, id, hasChild, reloadState, showStudyState, nav, showTempState)
                // For a member's device the pause state is only shown and the button opens the
                // member page. Otherwise the button patches phone_block to the opposite of its
                // current value.
                val blocked = bool(d,"phone_block")
                if (hasChild) {
                    FilledTonalButton(onClick = { nav.navigate("member/${str(d, "member_id")}") }, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            if (blocked) "Managed from the member's hub: paused" else "Managed from the member's hub"
                        )
                    }
                } else {
                    Button(onClick = { patchDevice(scope,id,reloadState,buildJsonObject { put("phone_block", jbool(!blocked)) }) }, modifier = Modifier.fillMaxWidth()){
                        Text(if (blocked) t("child.resume") else t("child.pause"))
                    }
                }
                Spacer(Modifier.height(8.dp))
                // int_ yields the kbps cap. A value of 0 hides the cap line below, and any other
                // value, such as 512, is shown as "512 kb/s".
                val studyInternet = bool(d,"study_internet"); val studyDownloadKbps = int_(d,"study_download_kbps")
                if (hasChild) {
                    FilledTonalButton(onClick = { nav.navigate("member/${str(d, "member_id")}") }, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            if (studyInternet) "Hub study mode: cut off now" else "Hub study mode: normal"
                        )
                    }
                } else {
                    Button(onClick = { patchDevice(scope,id,reloadState,buildJsonObject { put("study_internet", jbool(!studyInternet)) }) }, modifier = Modifier.fillMaxWidth()){
                        Text(if (studyInternet) t("child.study.end") else t("child.study.start"))
                    }
                }
                if (studyDownloadKbps != 0) Text("This device download cap: $studyDownloadKbps kb/s (was set by admin)",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (!hasChild) {
                    Spacer(Modifier.height(4.dp))
                    // This only sets the flag. The dialog itself is drawn after the column, where
                    // it reads showStudy.
                    OutlinedButton(onClick = { showStudy = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(t("dev.study"))
                    }
                    Spacer(Modifier.height(4.dp))
                    OutlinedButton(onClick = { showTemp = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(t("dev.tempallow"))
                    }
                }
            }

            // Assignment
            SectionCard("Assignment") {
                // An empty id comes first and stands for unassigned. Choosing it patches member_id
                // to "". Once the device is reloaded, the check near the top sees an empty
                // member_id and moves to the house device page.
                val members = listOf("" to "No one (house / unassigned)") + arr(c,"members").map{ asObj(it) }.map{o -> str(o,"id") to str(o,"name")}
                DropdownField(t("devices.who"), str(d,"member_id"), members) {
                    patchDevice(scope,id,reloadState,buildJsonObject { put("member_id", jstr(it)) })
                }
                Spacer(Modifier.height(8.dp))
                // Turning the appliance flag on has the same effect after a reload: the
                // is_appliance check at the top redirects to the house device route.
                ToggleRow(
                    t("house.appliance.mark"),
                    bool(d,"is_appliance"),
                    t("house.lead"),
                ) { patchDevice(scope,id,reloadState,buildJsonObject { put("is_appliance", jbool(it)) }) }
                // Profile and group can only be edited for devices not owned by a member.
                if (!hasChild) {
                    Spacer(Modifier.height(8.dp))
                    // An empty profile id means the device inherits from its group or network. The
                    // same empty-first pattern is used for groups below.
                    val profiles = listOf("" to "Inherit from group/network") + arr(c,"profiles").map{ asObj(it) }.map{o -> str(o,"id") to str(o,"name")}
                    DropdownField("Profile", str(d,"profile_id"), profiles) {
                        patchDevice(scope,id,reloadState,buildJsonObject { put("profile_id", jstr(it)) })
                    }
                    Spacer(Modifier.height(8.dp))
                    val groups = listOf("" to "No group") + arr(c,"groups").map{ asObj(it) }.map{o -> str(o,"id") to str(o,"name")}
                    DropdownField("Group", str(d,"group_id"), groups) {
                        patchDevice(scope,id,reloadState,buildJsonObject { put("group_id", jstr(it)) })
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Icon ids are plain strings, and each label is the mapped emoji plus the id. An
                // id with no emoji entry gets a label starting with a space.
                val icons = arr(c,"icons").map{it.jsonPrimitive.content}.map { ic -> ic to "${deviceIconEmoji[ic] ?: ""} $ic" }
                DropdownField("Icon", str(d,"display_icon"), icons) {
                    patchDevice(scope,id,reloadState,buildJsonObject { put("display_icon", jstr(it)) })
                }
                // The effective profile is hidden when it is empty or when the device belongs to a
                // member.
                val eff = str(d,"effective_profile_name").takeIf{it.isNotEmpty() && !hasChild}
                if (eff != null) {
                    Spacer(Modifier.height(6.dp))
                    Text("Effective profile: $eff", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            // Secure DNS addresses, shown only when the device has a DoH URL.
            if (str(d, "doh_url").isNotEmpty()) {
                SectionCard("Secure DNS addresses") { DeviceDetailDnsSection(d, scope, id, reloadState) }
            }

            // Family Guard app: enrollment status and QR enrollment.
            val agent = obj(d, "child_agent")
            // online is false whenever no child_agent object is present, so the offline or install
            // wording follows.
            val online = agent != null && bool(agent, "online")
            SectionCard("Family Guard app") {
                if (agent != null) {
                    Text(
                        if (online) "Protected — app online" else "App enrolled — currently offline",
                        color = if (online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Instant app blocking and kill switch reach this phone directly, on any network.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        "Install the Family Guard app on this phone for instant, on-device blocking — no waiting for DNS.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This enrollment state is remembered inside the card's content, so it lasts
                // across recompositions but is never sent to the server or reloaded.
                var enrCode by remember { mutableStateOf("") }
                var enrServer by remember { mutableStateOf("") }
                var enrErr by remember { mutableStateOf("") }
                Text(
                    "The child's phone can install the app from: ${apkPageUrl()}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The error is cleared at once. The old code is cleared inside the coroutine, so
                // the previous QR disappears while the request runs. On success the base address
                // loses any trailing slash, so "x/" becomes "x", before it goes into the QR link.
                Button(onClick = {
                    enrErr = ""
                    scope.launch {
                        enrCode = ""
                        runCatching {
                            val r = Api.call("POST", "/devices/$id/enroll-code")
                            enrServer = Api.base().trimEnd('/'); enrCode = str(r, "code")
                        }.onFailure { enrErr = it.message ?: "Could not create an enrollment code" }
                    }
                }) { enrollButtonLabel(agent) }
                if (enrCode.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text("Scan this in Family Guard on the child's phone:", style = MaterialTheme.typography.bodySmall)
                    // qrBitmap may give null. In that case only the image is skipped, and the
                    // typed code and expiry note still show.
                    qrBitmap("hgkids://enroll?server=$enrServer&code=$enrCode")?.let {
                        Spacer(Modifier.height(8.dp))
                        Image(bitmap = it, contentDescription = "Enrollment QR",
                            modifier = Modifier.size(200.dp))
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("…or type the code:", style = MaterialTheme.typography.bodySmall)
                    Text(enrCode, style = MaterialTheme.typography.headlineMedium)
                    // The ten-minute expiry is fixed text. Nothing here counts down or hides the
                    // code afterwards.
                    Text("Code expires in 10 minutes.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
                if (enrErr.isNotEmpty()) Text(enrErr, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                if (agent != null) {
                    Spacer(Modifier.height(10.dp))
                    // This state is remembered inside the agent branch, so it is dropped whenever
                    // the device stops reporting an agent.
                    var unErr by remember { mutableStateOf("") }
                    var unCode by remember { mutableStateOf("") }
                    OutlinedButton(onClick = {
                        unErr = ""
                        scope.launch {
                            // Success shows the one-time code, a failure its message. The device is
                            // not reloaded afterwards.
                            runCatching { unCode = str(Api.call("POST", "/devices/$id/unenroll-code"), "code") }
                                .onFailure { unErr = it.message ?: "could not reach the server" }
                        }
                    }) { Text("Unenroll (one-time code)") }
                    if (unCode.isNotEmpty()) Text(unCode, style = MaterialTheme.typography.headlineMedium)
                    // Unenroll errors use the muted colour, not the error colour used for
                    // enrollment failures.
                    if (unErr.isNotEmpty()) Text(unErr, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Watch section for devices not owned by a member.
            if (!hasChild) {
                // Only devices not owned by a member get the watch section, which is keyed by
                // device id.
                WatchSection(id)
            }

            // Current window
            obj(d,"current_window")?.let { w ->
                SectionCard("Current window") {
                    // An empty ends_at adds no suffix. For example, type "study" with ends_at "T"
                    // reads "study — ends T".
                    val end = str(w,"ends_at").takeIf{it.isNotEmpty()}?.let{" — ends $it"} ?: ""
                    Text("${str(w,"type")}$end")
                }
            }

            // Remove
            var confirmDelete by remember { mutableStateOf(false) }
            TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) {
                TText("dev.remove")
            }
            // Each button closes the dialog first. Confirm then launches deleteDevice with the nav
            // controller, and the warning text states that the device is not blocked.
            if (confirmDelete) AlertDialog(onDismissRequest = { confirmDelete = false },
                confirmButton = { TextButton(onClick = { confirmDelete=false; scope.launch { deleteDevice(id,nav) } }){ TText("dev.remove") } },
                dismissButton = { TextButton(onClick = { confirmDelete=false }){ TText("common.cancel") } },
                title = { TText("dev.remove") },
                text = { Text("Schedules, overrides and query history for this device will be removed, and its name set aside so you can add it again. This does not block the device on your network.") })

            obj(d,"stats_24h")?.let { st ->
                SectionCard("Last 24 h") {
                    Text("${int_(st,"queries")} queries · ${int_(st,"blocked")} blocked")
                    // At most the first eight top domains are listed, in the order the server sent
                    // them.
                    arr(st,"top_domains").map{ asObj(it) }.take(8).forEach { td ->
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text(str(td,"qname"), style = MaterialTheme.typography.bodySmall)
                            Text("${int_(td,"count")}", style = MaterialTheme.typography.bodySmall,
                                 color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }

        // The study dialog offers every duration, 0 included, while temporary allow drops 0, so
        // [0, 30, 60] becomes [30, 60]. Each setter gets its flag's State object along with
        // reloadState.
        if (showStudy) DurationDialog("Study mode duration", durList, { showStudy=false }) { m -> setStudyDuration(scope,showStudyState,id,reloadState,m) }
        if (showTemp) DurationDialog("Temporary allow for", durList.filter { it!=0 }, { showTemp=false }) { m -> setTempDuration(scope,showTempState,id,reloadState,m) }
    } ?: LoadingBox()
}

// Label of the enroll button: first set-up, or a fresh code for an enrolled app.
@Composable
fun enrollButtonLabel(agent: JsonObject?) {
    // The label depends only on whether a child_agent object exists: first set-up when it is
    // absent, a fresh code when it is present.
    Text(if (agent == null) "Set up Family Guard (QR code)" else "New enrollment code")
}
