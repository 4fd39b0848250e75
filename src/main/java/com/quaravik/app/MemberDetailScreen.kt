/*
 * Shows one member's detail screen, loading the member, the catalogs, the unassigned devices and
 * the prayer state in one effect keyed on a reload counter. Edit, trusted, prayer, attach and
 * child actions all end by incrementing that counter, which reruns the effect and refreshes every
 * piece of data. A saved index picks the tab, and the last tab holds the trusted toggle, the
 * device list and the setup, attach and delete buttons. Three dialogs are driven by boolean flags
 * that buttons set and that dismiss or confirm clears.
 */
package com.quaravik.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * initialTab only seeds the saved tab index, and any value other than 0, 1 or 2 lands in the else
 * branch that shows the safety tab and the device list.
 */
@Composable
fun MemberDetailScreen(nav: NavHostController, id: String, initialTab: Int = 0) {
  var member by remember { mutableStateOf<JsonObject?>(null) }
  var catalogs by remember { mutableStateOf<JsonObject?>(null) }
  var unassigned by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
  var prayerOn by remember { mutableStateOf<Boolean?>(null) }
  var error by remember { mutableStateOf("") }
  // Each increment relaunches the LaunchedEffect below, and any value above 0 also passes force =
  // true when catalogs are fetched.
  var reload by remember { mutableIntStateOf(0) }
  var attachOpen by remember { mutableStateOf(false) }
  var editOpen by remember { mutableStateOf(false) }
  var deleteOpen by remember { mutableStateOf(false) }
  // Only the tab index survives recreation through rememberSaveable, while the other state here
  // starts over and is reloaded.
  var tab by rememberSaveable { mutableIntStateOf(initialTab) }
  val sc = rememberCoroutineScope()
  // Keyed on reload, so a new value cancels a load that is still running and starts a fresh one.
  LaunchedEffect(reload) {
    // Clearing the error first lets the screen leave ErrorBox as soon as a retry begins.
    error = ""
    try {
      // The first load passes force = false, and every reload triggered by an edit or action
      // passes true.
      catalogs = Api.catalogs(force = reload > 0)
      // A failure here or in the catalogs call falls to the outer catch and sets error.
      member = Api.call("GET", "/members/$id")
      // Devices and prayer sit in their own try blocks, so when either fails the member still
      // shows, with an empty attach list or an unknown prayer state.
      unassigned =
          try {
            Api.call("GET", "/devices")
                .arr("devices")
                .map { asObj(it) }
                .filter { it.str("member_id").isEmpty() && !it.bool("is_appliance") }
          } catch (_: Throwable) {
            emptyList()
          }
      // initial prayer state for this member
      prayerOn =
          try {
            val pr = Api.call("GET", "/prayer")
            pr.arr("targets").map { asObj(it) }.any {
              it.str("target_type") == "MEMBER" && it.str("target_id") == id
            }
          } catch (_: Throwable) {
            null
          }
    } catch (e: Exception) {
      // A message-less exception still shows the fixed "load failed" text.
      error = e.message ?: "load failed"
    }
  }
  // The retry in ErrorBox bumps reload, which reruns the whole load.
  if (error.isNotEmpty()) return ErrorBox(error) { reload++ }
  val m = member ?: return LoadingBox()
  // Renders nothing when the member has loaded but catalogs is still null.
  if (catalogs == null) return
  // The devices listed in the last tab come from the member's own devices array, not from the
  // /devices call.
  val devs = m.arr("devices").map { asObj(it) }
  Column(
      Modifier.fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("nav.family")) { nav.popBackStack() }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
          AvatarTile(deviceVector(m.str("icon")))
          Spacer(Modifier.width(13.dp))
          Column(Modifier.weight(1f)) {
            PageTitle(m.str("name"))
            Text(childStatusLine(m), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp)
          }
          TextButton({ editOpen = true }) { Text(t("common.edit")) }
        }
        Spacer(Modifier.height(12.dp))
        ChildActions(m) { reload++ }
        Spacer(Modifier.height(14.dp))
        ChildTabs(active = tab) { tab = it }
        Spacer(Modifier.height(14.dp))
        when (tab) {
          // reload is passed down so the Today tab can react to every refresh made on this screen.
          0 -> ChildToday(nav, id, reload)
          1 -> ChildAppsTab(nav, id, m.str("name"))
          2 ->
              ChildTimeTab(nav, id, prayerOn, { on ->
                sc.launch { runCatching { togglePrayerTarget("MEMBER", id, on) }.onSuccess { reload++ } }
              })
          else -> {
            ChildSafetyTab(id)
            SectionCard(t("member.trusted")) {
              val trusted = m.bool("trusted")
              ToggleRow(t("member.trusted"), trusted, t("member.trusted.sub")) {
                // Sends a patch holding only the trusted key, and reloads when memberPatch calls
                // back.
                memberPatch(sc, id, { reload++ }, buildJsonObject { put("trusted", jbool(it)) })
              }
            }
            SecLabel(t("member.devices"), Modifier.padding(top = 12.dp))
            Spacer(Modifier.height(8.dp))
            if (devs.isEmpty()) {
              Text(
                  t("member.nodevices"),
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodyMedium,
              )
              Spacer(Modifier.height(6.dp))
            }
            devs.forEach { dv ->
              ProtoRow(
                  deviceVector(dv.str("display_icon")),
                  dv.str("hostname").ifEmpty { dv.str("ip").ifEmpty { "Device" } },
                  trailing = { StatusPill(deviceStateOf(dv)) },
                  onClick = { nav.navigate("device/${dv.str("id")}") },
              )
              val prot = dv.str("protection")
              // Each problem entry is cast to JsonPrimitive, and its content string is what
              // NOT_LOCKED is checked against.
              val probs = dv.arr("problems").map { (it as JsonPrimitive).content }
              val accents = spruceAccents()
              Row(
                  Modifier.fillMaxWidth().padding(start = 8.dp, bottom = 8.dp),
                  verticalAlignment = Alignment.CenterVertically,
              ) {
                Text(
                    protectionText(prot, probs), modifier = Modifier.weight(1f),
                    color = if (prot == "protected") accents.leafInk else accents.coralInk,
                    fontSize = 12.5.sp,
                )
                // The fix button appears for any unprotected device and also for a protected one
                // reporting NOT_LOCKED; for example, protection "protected" with problems
                // [NOT_LOCKED] still shows it.
                if (prot != "protected" || probs.contains("NOT_LOCKED"))
                    TextButton({
                      nav.navigate("device/${dv.str("id")}")
                    }) { Text(t("member.fix")) }
              }
            }
            TextButton({ nav.navigate("setupphone/$id") }) { Text(t("setup.newphone")) }
            TextButton({ attachOpen = true }) { Text(t("member.attach")) }
            Spacer(Modifier.height(8.dp))
            TextButton({ deleteOpen = true }, Modifier.fillMaxWidth()) { Text(t("member.delete")) }
          }
        }
        Spacer(Modifier.height(24.dp))
      }
  if (editOpen) {
    // Saving closes the dialog and reloads, while cancelling only closes it.
    MemberEditDialog(m, { editOpen = false; reload++ }) { editOpen = false }
  }
  // Attach-device dialog
  if (attachOpen) {
    AlertDialog(
        onDismissRequest = { attachOpen = false },
        confirmButton = {},
        dismissButton = {
          TextButton({ attachOpen = false }) {
            Text(t("common.close"))
          }
        },
        title = { Text(t("member.attach")) },
        text = {
          Column(Modifier.verticalScroll(rememberScrollState())) {
            // The empty message shows when /devices had no free device or failed.
            if (unassigned.isEmpty())
                Text(
                    t("member.nodevices"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            unassigned.forEach { dv ->
              Text(
                  (deviceIconEmoji[dv.str("display_icon")] ?: "") + "  " +
                      dv.str("hostname").ifEmpty { dv.str("ip") },
                  modifier =
                      Modifier.fillMaxWidth()
                          .clickable {
                            // The dialog closes before the assign call, which runs in the screen
                            // scope and bumps reload through its callback.
                            attachOpen = false
                            memberDeviceAssign(sc, id, dv) { reload++ }
                          }
                          .padding(vertical = 10.dp),
                  style = MaterialTheme.typography.bodyMedium,
              )
            }
          }
        })
  }
  if (deleteOpen) {
    AlertDialog(
        onDismissRequest = { deleteOpen = false },
        confirmButton = {
          TextButton({
            deleteOpen = false
            // The dialog is closed first, and memberDelete gets nav so it can move off this
            // screen.
            memberDelete(sc, id, nav)
          }) { Text(t("common.delete")) }
        },
        dismissButton = { TextButton({ deleteOpen = false }) { Text(t("common.cancel")) } },
        title = { Text(t("member.delete")) },
        text = { Text(t("member.delete.confirm")) },
    )
  }
}
