/*
 * Draws the contents of the member screen's tabs. Each tab loads its own endpoint under a base
 * path that defaults to /members/{id}. Today and Time only read. Safety also writes: it sends a
 * PATCH and bumps its own counter to refetch. Each tab shows LoadingBox until its first response
 * and keeps earlier data while a refetch runs. Today reloads when the parent's reload value or its
 * own retry changes, Time only when base changes, and Safety when base or its counter changes.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** The member screen's four tabs: Today, Apps, Time, Safety. */
@Composable
fun ChildTabs(active: Int, onSelect: (Int) -> Unit) {
    // Index 0 is Today, 1 Apps, 2 Time and 3 Safety; the active index and the switching are held
    // by the caller.
    SegTabs(listOf(t("child.tab.today"), t("child.tab.apps"), t("child.tab.time"), t("child.tab.safety")), active, onSelect)
}

/** Today: screen time and blocked count from `{base}/usage?days=1`, the apps used, and the sites link. */
@Composable
fun ChildToday(nav: NavHostController, id: String, reload: Int, base: String = "/members/$id", sitesRoute: String = "member/$id/sites") {
    var usage by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(reload, retry) {
        error = ""
        // usage is not cleared first, so the old numbers stay on screen while the refetch runs.
        try { usage = Api.call("GET", "$base/usage?days=1") } catch (e: Exception) { error = e.message ?: "load failed" }
    }
    // An error replaces the whole tab; retry bumps the local key and relaunches the effect.
    if (error.isNotEmpty()) return ErrorBox(error) { retry++ }
    val u = usage ?: return LoadingBox()
    val apps = arr(u, "apps").map { asObj(it) }
    // int_ truncates a decimal total, so 42.8 minutes shows as 42.
    SectionCard(t("today.screentime")) { PageTitle(minutesLabel(int_(u, "total_minutes")), small = true) }
    // Counts the apps flagged blocked in the one-day usage response, e.g. two of five apps blocked
    // shows 2.
    SectionCard(t("today.blocked")) { PageTitle(apps.count { bool(it, "blocked") }.toString(), small = true) }
    SectionCard(t("today.apps")) {
        if (apps.isEmpty()) Text(t("today.noapps"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        apps.forEach { a ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(str(a, "label"), Modifier.weight(1f), fontSize = 14.sp)
                Text(if (bool(a, "blocked")) t("member.usage.blocked") else minutesLabel(int_(a, "minutes")), fontSize = 13.sp)
            }
        }
    }
    TextButton({ nav.navigate(sitesRoute) }, Modifier.fillMaxWidth()) { Text(t("today.allsites")) }
}

/** Time: the time rules from `{base}/windows`, and the prayer pause when [prayerOn] is known. */
@Composable
fun ChildTimeTab(nav: NavHostController, id: String, prayerOn: Boolean?, onPrayer: (Boolean) -> Unit, base: String = "/members/$id") {
    var windows by remember { mutableStateOf<List<JsonObject>?>(null) }
    LaunchedEffect(base) {
        // A failed load becomes an empty list, so the user sees the no-rules text rather than an
        // error.
        windows = try { arr(Api.call("GET", "$base/windows"), "windows").map { asObj(it) } } catch (_: Exception) { emptyList() }
    }
    // A base under /devices picks the device wording.
    Text(t(if (base.startsWith("/devices")) "time.lead.device" else "time.lead"),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    val ws = windows ?: return LoadingBox()
    if (ws.isEmpty()) Text(t("time.empty"), Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    ws.forEach { w ->
        val type = when (str(w, "window_type")) {
            "SLEEP" -> "bedtime"; "STUDY" -> "study"; "INTERNET_BLOCKED" -> "off"; else -> "allowed"
        }
        // Converts a minute of the day to HH:MM: 1290 gives 21:30 and 75 gives 01:15.
        val hm = { m: Int -> "%02d:%02d".format(m / 60, m % 60) }
        ProtoRow(Icons.Outlined.Schedule, t("time.type.$type"), "${hm(int_(w, "start_minute"))} – ${hm(int_(w, "end_minute"))}")
    }
    // Adding leads to the shared schedules tab, not to an editor for this member.
    HubRow(Icons.Outlined.Schedule, t("time.add"), t("member.manage.schedules")) { nav.navigate("screentime") }
    // Null means the prayer state is unknown, and the section is left out.
    if (prayerOn != null) {
        SectionCard(t("member.prayer")) {
            ToggleRow(t("member.prayer"), prayerOn, t("member.prayer.sub")) { onPrayer(it) }
        }
    }
}

/** Safety: the level, SafeSearch and allowed-only settings of `{base}/safety`. */
@Composable
fun ChildSafetyTab(id: String, base: String = "/members/$id") {
    var safety by remember { mutableStateOf<JsonObject?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(base, reload) {
        // A failure yields an empty object, so the tab draws with whatever str and bool give for
        // absent keys instead of showing an error.
        safety = try { Api.call("GET", "$base/safety") } catch (_: Exception) { JsonObject(emptyMap()) }
    }
    val s = safety ?: return LoadingBox()
    // Each change sends only the changed field. Success refetches. Failure is silent and does not
    // reload, so the controls keep showing the last loaded values.
    val patch = { body: Map<String, Any?> ->
        scope.launch { runCatching { Api.call("PATCH", "$base/safety", body) }.onSuccess { reload++ } }
    }
    SectionCard(t("safety.level")) {
        val level = str(s, "level")
        Row {
            // A level outside these four, such as custom, lights no chip.
            listOf("young", "kids", "teens", "light").forEach { l ->
                ProtoChip(t("safety.level.$l"), level == l) { patch(mapOf("level" to l)) }
                Spacer(Modifier.width(6.dp))
            }
        }
        Spacer(Modifier.height(6.dp))
        // custom has its own text and an empty level shows nothing; any other level reads the key
        // safety.level.<level>.sub.
        Text(if (level == "custom") t("safety.level.custom") else if (level.isEmpty()) "" else t("safety.level.$level.sub"),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        ToggleRow(t("safety.safesearch"), bool(s, "safesearch"), t("safety.safesearch.sub")) { patch(mapOf("safesearch" to it)) }
        ToggleRow(t("safety.allowedonly"), bool(s, "allowed_only"), t("safety.allowedonly.sub")) { patch(mapOf("allowed_only" to it)) }
    }
}
