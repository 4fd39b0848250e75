package com.quaravik.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import java.util.Locale

@Composable
fun HouseScreen(nav: NavHostController, contentPadding: PaddingValues) {
    val scope = rememberCoroutineScope()
    var members by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var routers by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var orgPolicy by remember { mutableStateOf(JsonObject(emptyMap())) }
    var context by remember { mutableStateOf("") }
    var attentionCount by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf("all") }
    var approveDeviceId by remember { mutableStateOf<String?>(null) }

    fun load() {
        scope.launch {
            // The context is resolved once and written back into state, so later reloads reuse it.
            // If no context id exists it stays empty and is fetched again on the next load.
            val ctx = context.ifEmpty { (AuthState.contextId() ?: "").also { context = it } }
            try {
                // When auth is required, members, routers and the attention count come from the
                // user schedules. Otherwise only the member list is fetched, and attention is
                // counted locally.
                if (Api.authRequired()) {
                    val u = Api.schedules(ctx, "user")
                    // The org policy is only refreshed on the auth path. On the other path it
                    // keeps its previous value, which starts as an empty object.
                    orgPolicy = Api.schedules(ctx, "org")
                    members = (u["members"] as? JsonArray)?.objs().orEmpty()
                    routers = (u["routers"] as? JsonArray)?.objs().orEmpty()
                    attentionCount = u.intAt("attention_count")
                } else {
                    members = Api.members().objs()
                    attentionCount = members.count { isRouterAttention(it) }
                }
            } catch (e: Throwable) {
                // The error is only shown when nothing has loaded yet. A failed refresh keeps the
                // previous list on screen instead of replacing it.
                if (members.isEmpty()) loadError = "Can't reach control plane"
            }
            // Loading is cleared on both success and failure, so the spinner can't get stuck after
            // an error.
            loading = false
        }
    }
    LaunchedEffect(Unit) { load() }

    // Whether a device belongs to the selected filter chip.
    fun matches(dv: JsonObject): Boolean = when (filter) {
        "online" -> bool(dv, "approved") && !bool(dv, "is_blocked")
        "paused" -> bool(dv, "is_blocked")
        "attention" -> !bool(dv, "approved") || str(dv, "auth_state") == "FAILED"
        else -> true
    }

    // Returns an empty string when the id isn't among members, for example a router id. The sheet
    // title then falls back to "this device".
    fun memberName(id: String): String = members.firstOrNull { str(it, "id") == id }?.let { str(it, "name") } ?: ""

    val deviceRows = remember(members, routers) {
        // Routers are tagged with kind "router" so row taps open router detail. Every other row
        // opens app detail.
        if (Api.authRequired()) members + routers.map { r -> JsonObject(r + ("kind" to kotlinx.serialization.json.JsonPrimitive("router"))) }
        else members.map { m -> JsonObject(m + ("kind" to kotlinx.serialization.json.JsonPrimitive("member"))) }
    }
    val approved = deviceRows.filter { bool(it, "approved") && !bool(it, "is_blocked") }
    val paused = deviceRows.filter { bool(it, "is_blocked") }
    val attention = deviceRows.filter { !bool(it, "approved") || str(it, "auth_state") == "FAILED" }
    // Online additionally requires live presence, looked up under the id prefixed with "d:". An
    // approved, unblocked device without presence falls into Offline.
    val online = deviceRows.filter { bool(it, "approved") && !bool(it, "is_blocked") && presence.isOnline("d:" + str(it, "id")) }
    val groupCounts = mapOf("online" to online.size, "attention" to attention.size, "paused" to paused.size, "all" to deviceRows.size)
    val q = context.lowercase()
    val shown = deviceRows.filter { dv ->
        val matchesSearch = q.isEmpty() || str(dv, "name").lowercase().contains(q) || str(dv, "site_name").lowercase().contains(q)
        matchesSearch && matches(dv)
    }
    // Each section keeps its group's order but only holds rows that passed the search and the chip
    // filter.
    val shownPaused = paused.filter { it in shown }
    val shownOnline = online.filter { it in shown }
    // Offline means approved and unblocked but not in the online list.
    val shownOffline = approved.filter { it in shown && it !in online }

    DevicesScaffold(
        title = org.value?.str("name") ?: "Your Home",
        subtitle = if (Api.authRequired()) "HOME CONTROL · LIVE" else "• CONTROL PLANE OFFLINE",
        tabs = DeviceTabs, activeRoute = Route.House, nav = nav, contentPadding = contentPadding, context = context, onContextChange = { context = it }
    ) {
        Column(Modifier.fillMaxSize()) {
            // The strip is hidden when the count is zero.
            if (attentionCount > 0) AttentionStrip(attentionCount, nav)
            StatsGrid(listOf(
                "Devices" to shown.size,
                "Online" to approved.size,
                "Paused" to paused.size,
            ))
            // Chips scroll horizontally so all groups fit on narrow screens.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(bottom = 2.dp)) {
                items(GROUPS) { (id, label) ->
                    val count = groupCounts[id] ?: 0
                    FilterChip(
                        selected = filter == id, onClick = { filter = id },
                        label = { Text(if (count > 0) "$label $count" else label, style = MaterialTheme.typography.labelMedium) },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = MaterialTheme.colorScheme.primaryContainer, selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer),
                    )
                }
            }
            when {
                loadError != null -> InlineError(loadError!!, ::load)
                // The spinner only shows while there is nothing to display. A reload with rows
                // already present keeps the list visible.
                loading && deviceRows.isEmpty() -> Loading()
                // No rows at all offers the add-device flow. When rows exist but none match, the
                // action clears both the filter chip and the search text.
                deviceRows.isEmpty() -> EmptyDevices("", onAction = { nav.navigate(Route.ADD_DEVICE) })
                shown.isEmpty() -> EmptyDevices(q, onAction = { filter = "all"; context = "" })
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    val shownAttention = attention.filter { shown.contains(it) }
                    if (shownAttention.isNotEmpty()) {
                        item { SectionLabel("Needs attention") }
                        // Keys carry an "a-" prefix because the same device can also appear under
                        // Paused or Online (for example, blocked and unapproved). LazyColumn keys
                        // must be unique across all items.
                        items(shownAttention, key = { "a-" + str(it, "id") }) { dv ->
                            DeviceRow(dv, {
                                if (str(dv, "kind") == "router") nav.navigate(Route.routerDetail(str(dv, "id"))) else nav.navigate(Route.appDetail(str(dv, "id")))
                            }, { if (!bool(dv, "approved")) approveDeviceId = str(dv, "id") })
                        }
                    }
                    if (shownPaused.isNotEmpty()) {
                        item { SectionLabel("Paused") }
                        items(shownPaused, key = { str(it, "id") }) { dv -> DeviceRow(dv, { nav.navigate(Route.appDetail(str(dv, "id"))) }) }
                    }
                    if (shownOnline.isNotEmpty()) {
                        item { SectionLabel("Online") }
                        items(shownOnline, key = { str(it, "id") }) { dv ->
                            DeviceRow(dv, {
                                if (str(dv, "kind") == "router") nav.navigate(Route.routerDetail(str(dv, "id"))) else nav.navigate(Route.appDetail(str(dv, "id")))
                            }, { if (!bool(dv, "approved")) approveDeviceId = str(dv, "id") })
                        }
                    }
                    if (shownOffline.isNotEmpty()) {
                        item { SectionLabel("Offline") }
                        items(shownOffline, key = { str(it, "id") }) { dv ->
                            DeviceRow(dv, {
                                if (str(dv, "kind") == "router") nav.navigate(Route.routerDetail(str(dv, "id"))) else nav.navigate(Route.appDetail(str(dv, "id")))
                            })
                        }
                    }
                    // Trailing space keeps the last row clear of the bottom edge.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }

    // Approve a device.
    approveDeviceId?.let { id ->
        AightSheet(title = "Approve ${memberName(id).ifEmpty { "this device" }}?", onDismiss = { approveDeviceId = null }) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("It will get its own secure address and be reachable only through this account. You can change its rules afterwards.")
                // The id is cleared before launching, so the sheet closes immediately rather than
                // waiting on the network.
                Button(onClick = {
                    approveDeviceId = null
                    scope.launch {
                        // An approval failure is swallowed. The list is reloaded either way, so
                        // the row shows whatever state the server now reports.
                        runCatching { Api.approveDevice(id) }
                        load()
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Approve") }
            }
        }
    }
}

/**
 * Counts only entries whose hostname is present and explicitly JSON null. A missing hostname key
 * gives Kotlin null, not JsonNull, so that entry is not counted.
 */
private fun isRouterAttention(m: JsonObject): Boolean = m["hostname"] is JsonNull && (!bool(m, "approved") || str(m, "auth_state") == "FAILED")

@Composable
private fun AttentionStrip(count: Int, nav: NavHostController) {
    // The background and border use the same amber as the icon at lower alpha, so the strip reads
    // as one colour family.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0x14E4B34A)).border(1.dp, Color(0x55E4B34A), RoundedCornerShape(10.dp))
        .padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(AightIcons.Alert, contentDescription = null, tint = Color(0xFFE4B34A), modifier = Modifier.size(16.dp).offset(y = 1.dp))
        Text("$count new router found on your account. Set it up to give its devices their own rules.", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { nav.navigate(Route.ATTENTION) }) { Text("Review →", color = Color(0xFFE4B34A)) }
    }
}

@Composable
private fun EmptyDevices(query: String, onAction: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(deviceVector("generic"), contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(12.dp))
        Text(if (query.isEmpty()) "No devices yet" else "Nothing here", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text("Add a device to give it its own rules and secure address.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onAction) { Text("Add a device") }
    }
}

/** Small all-caps section header. */
@Composable
private fun SectionLabel(text: String) {
    // Locale.ROOT keeps the uppercasing independent of the device locale. For example, Turkish
    // rules would otherwise change how "i" is uppercased.
    Text(
        text.uppercase(Locale.ROOT),
        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
    )
}
