/*
 * Loads devices and members from the API, then lists each approved device with a dropdown that
 * assigns it to a member or marks it as an appliance. A reload counter keyed into LaunchedEffect
 * drives all fetching: bumping it reruns the GET calls. The error retry, every dropdown PATCH and
 * a saved member dialog all refresh the screen that way. A load error replaces the screen with a
 * retry box, and a null device list shows a loading box. Finish and skip both set
 * Session.memberWizardSeen before popping back.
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/** Wizard for assigning approved devices to household members. */
@Composable fun AssignDevicesWizard(nav: NavHostController) {
    val scope = rememberCoroutineScope()
    // Null means not loaded yet, which keeps the loading state apart from an empty device list.
    var devices by remember { mutableStateOf<List<JsonObject>?>(null) }
    var members by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    // Only a counter; each increment restarts the LaunchedEffect keyed on it.
    var reload by remember { mutableIntStateOf(0) }
    var showEdit by remember { mutableStateOf(false) }

    LaunchedEffect(reload) {
        try {
            // Clearing first lets a retry leave the error view while the fetch runs.
            error = ""
            devices = arr(Api.call("GET", "/devices"), "devices").map { it.asObj() }
            members = arr(Api.call("GET", "/members"), "members").map { it.asObj() }
            // Runs after both lists are set, so if it throws, the error box still replaces the
            // loaded data.
            Api.catalogs(true)
        } catch (e: Exception) {
            error = e.message ?: "load failed"
        }
    }
    // Returning early skips composing the rest of the screen, including the dialog.
    if (error.isNotEmpty()) { ErrorBox(error) { reload++ }; return }
    val list = devices ?: run { LoadingBox(); return }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("members.title")) { nav.popBackStack() }
        Spacer(Modifier.height(8.dp))
        PageTitle(t("wizard.title"))
        Lead(t("wizard.lead"))
        Spacer(Modifier.height(12.dp))

        SecLabel(t("members.title"))
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The Arabic comma is used as separator when the language is AR.
            val sep = if (LangState.current == Lang.AR) "، " else ", "
            // An icon with no emoji mapping leaves an empty prefix, so the name is shown with only
            // a leading space.
            val names = members.joinToString(sep) { "${deviceIconEmoji[str(it, "icon")] ?: ""} ${str(it, "name")}" }
            Text(names.ifEmpty { "—" }, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { showEdit = true }) { Text(t("wizard.addmember")) }
        }
        Spacer(Modifier.height(12.dp))

        SecLabel(t("devices.title"))
        Spacer(Modifier.height(6.dp))
        // Unapproved devices are fetched but never shown here.
        list.filter { bool(it, "approved") }.forEach { d ->
            val id = str(d, "id")
            ProtoCard(Modifier.padding(bottom = 10.dp), 18) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(deviceIconEmoji[str(d, "display_icon")] ?: "❔")
                        Spacer(Modifier.width(8.dp))
                        // Falls back to the IP when the hostname is empty.
                        Text(str(d, "hostname").ifEmpty { str(d, "ip") }, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                    Spacer(Modifier.height(8.dp))
                    // The appliance flag wins over member_id, so a device with both shows
                    // APPLIANCE.
                    val sel = if (bool(d, "is_appliance")) "APPLIANCE" else str(d, "member_id")
                    val opts = buildList {
                        // Choosing this empty id sends member_id "" with is_appliance false.
                        add("" to "—")
                        members.forEach { add(str(it, "id") to str(it, "name")) }
                        add("APPLIANCE" to "📺 ${t("house.appliance.mark")}")
                    }
                    DropdownField(t("devices.who"), sel, opts, onChange = { v ->
                        scope.launch {
                            // A failed PATCH is dropped silently; the reload that follows
                            // refetches, so the dropdown falls back to the server's value.
                            runCatching {
                                // Marking as appliance sets only the flag and leaves member_id as
                                // the server has it.
                                if (v == "APPLIANCE") Api.call("PATCH", "/devices/$id", buildJsonObject { put("is_appliance", jbool(true)) })
                                else Api.call("PATCH", "/devices/$id", buildJsonObject { put("member_id", jstr(v)); put("is_appliance", jbool(false)) })
                            }
                            reload++
                        }
                    })
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Button(onClick = { Session.memberWizardSeen = true; nav.popBackStack() }, modifier = Modifier.fillMaxWidth()) { Text(t("wizard.finish")) }
        TextButton(onClick = { Session.memberWizardSeen = true; nav.popBackStack() }, modifier = Modifier.fillMaxWidth()) { Text(t("wizard.skip")) }
        Spacer(Modifier.height(24.dp))
    }
    // Saving closes the dialog and bumps reload so the new member appears in the names row and
    // every dropdown; dismissing only closes it.
    if (showEdit) MemberEditDialog(null, { showEdit = false; reload++ }, { showEdit = false })
}
