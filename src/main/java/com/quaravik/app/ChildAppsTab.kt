/*
 * Draws a child's apps-and-websites control screen. It loads one JSON object of app controls for
 * the member, filters its "apps" entries by search text and a filter pill, and splits them into
 * installed apps and websites, each drawn as a row with On / Limit / Off segments and an optional
 * watch toggle. Every change goes through the local save function, which PUTs a partial body for
 * one app key and then bumps reload, so the LaunchedEffect refetches the whole list. The Limit and
 * Off choices open dialogs through editLimit and editOff, which hold the targeted app object until
 * it is confirmed or dismissed.
 */
package com.quaravik.app

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Apps tab — apps & websites across every device into one control list.
// App/website icons arrive base64-encoded; decoded bitmaps are cached by app key.
private val iconCache = HashMap<String, ImageBitmap?>()

/**
 * Returns null at once for an empty icon string, without touching the cache. The cache is keyed
 * only by app key, so a later, different icon string for the same key still gets the first bitmap.
 * getOrPut treats a stored null as absent, so a key whose decode failed is decoded again on every
 * call rather than being remembered as failed.
 */
private fun iconOf(key: String, b64: String): ImageBitmap? {
    if (b64.isEmpty()) return null
    return iconCache.getOrPut(key) {
        runCatching {
            // Malformed base64 throws IllegalArgumentException, and runCatching turns it into
            // null. decodeByteArray itself returns null for bytes that are not a supported image.
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
}

// "New" flag — first_seen within the last 7 days.
private fun isNewApp(firstSeen: String): Boolean = runCatching {
    // The cutoff is exactly seven 24-hour days before now, and isAfter is strict, so a stamp right
    // at the boundary is not new. An empty or non-ISO-8601 instant string makes parse throw, which
    // yields false.
    Instant.parse(firstSeen).isAfter(Instant.now().minus(Duration.ofDays(7)))
}.getOrDefault(false)

/**
 * The tab renders its loading or error box alone and returns early. Otherwise it shows the search
 * field, filter pills, sections, the history row and at most the open editor dialogs.
 */
@Composable
fun ChildAppsTab(nav: NavHostController, id: String, childName: String) {
    var controls by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    // Key of the LaunchedEffect. Each increment cancels any running fetch and starts a new GET,
    // which is how retries and post-save refreshes happen.
    var reload by remember { mutableIntStateOf(0) }
    // These three survive configuration changes through rememberSaveable, while the fetched
    // controls and dialog targets do not and are reloaded or cleared.
    var search by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf("all") }
    var showAll by rememberSaveable { mutableStateOf(false) }
    // Dialog targets.
    val editLimit = remember { mutableStateOf<JsonObject?>(null) }
    val editOff = remember { mutableStateOf<JsonObject?>(null) }
    // Key of the app whose PUT is in flight, or empty when idle. Only one key is tracked: a second
    // save overwrites it, and whichever call finishes first resets it to empty.
    var saving by remember { mutableStateOf("") }
    var saveErr by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // controls is not cleared before refetching, so the previous list stays on screen while the
    // new one loads.
    LaunchedEffect(reload) {
        try {
            error = ""
            controls = Api.call("GET", "/members/$id/app-controls")
        } catch (e: Exception) {
            error = e.message ?: "load failed"
        }
    }

    // The full-screen error appears only when nothing has loaded yet. A failed refetch after a
    // successful load sets error, but the old list keeps showing.
    if (error.isNotEmpty() && controls == null) {
        ErrorBox(error, onRetry = { reload++ })
        return
    }
    // Null controls with no error means the first fetch is still running.
    val c = controls ?: run { LoadingBox(); return }
    val apps = c.arr("apps").map { asObj(it) }
    // Each option must be a JSON primitive holding an integer string. Anything else throws here,
    // during composition.
    val limitOptions = c.arr("limit_options").map { (it as JsonPrimitive).content.toInt() }

    // Re-created on each composition and launched in the remembered scope, so the request outlives
    // the recomposition that started it.
    fun save(key: String, body: JsonObject) {
        saving = key
        saveErr = ""
        scope.launch {
            try {
                Api.call("PUT", "/members/$id/app-controls/${Uri.encode(key)}", body)
                // Reload only follows success. On failure the list stays as it was and saveErr is
                // shown under the pills.
                reload++
            } catch (e: Exception) {
                saveErr = e.message ?: "save failed"
            }
            // Runs after both the success and failure paths, so the row's buttons are re-enabled
            // either way.
            saving = ""
        }
    }

    // Filter pills — All / Off / Limit / New (only when count > 0).
    val filtered = apps.filter { a ->
        (search.isBlank() || a.str("label").contains(search, ignoreCase = true)) &&
            when (filter) {
                "new" -> a.bool("installed") && isNewApp(a.str("first_seen"))
                "off" -> a.str("state").let { it == "OFF" || it == "OFF_TODAY" }
                "limit" -> a.str("state") == "LIMIT"
                else -> true
            }
    }
    // Installed apps in one section, websites in the other.
    val inPhone = filtered.filter { it.bool("installed") }
    // Each entry lands in exactly one section, decided by the installed flag.
    val onWeb = filtered.filter { !it.bool("installed") }

    SearchField(search, t("apps.search")) { search = it }
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ProtoChip(t("apps.filter.all"), filter == "all") { filter = "all" }
        // Pill counts come from the unfiltered apps list, so they ignore the search text and the
        // active filter.
        val nOff = apps.count { it.str("state").startsWith("OFF") }
        ProtoChip("${t("apps.filter.off")} · $nOff", filter == "off") { filter = "off" }
        val nLimit = apps.count { it.str("state") == "LIMIT" }
        ProtoChip("${t("apps.filter.limit")} · $nLimit", filter == "limit") { filter = "limit" }
        val nNew = apps.count { it.bool("installed") && isNewApp(it.str("first_seen")) }
        if (nNew > 0) {
            ProtoChip("${t("apps.filter.new")} · $nNew", filter == "new") { filter = "new" }
        }
    }
    if (saveErr.isNotEmpty()) {
        Text(saveErr, color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
            modifier = Modifier.padding(top = 8.dp))
    }
    Spacer(Modifier.height(12.dp))

    // The onboarding card needs both no agents and no installed entries. Website entries can still
    // be listed below it.
    if (c.int("agents") == 0 && apps.none { it.bool("installed") }) {
        // No agents and no installed apps: show an onboarding card.
        ProtoCard(Modifier.padding(bottom = 12.dp), 18) {
            Text(
                "Pair a device or block a website to control what apps your kid can open.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(14.dp),
            )
        }
    }

    if (inPhone.isNotEmpty()) {
        // The section label is a format string that takes the child's name.
        SecLabel(t("apps.section.phone").format(childName))
        Spacer(Modifier.height(8.dp))
        // One list across all devices.
        for (it in inPhone) {
            // Each callback captures this row's object. The On and watch saves send only the one
            // field they change, while Limit and Off go through the dialogs.
            AppRow(it, saving,
                onOn = { save(it.str("key"), buildJsonObject { put("state", jstr("ON")) }) },
                onLimit = { editLimit.value = it },
                onOff = { editOff.value = it },
                onWatch = { w -> save(it.str("key"), buildJsonObject { put("watched", jbool(w)) }) })
        }
        Spacer(Modifier.height(8.dp))
    }

    if (onWeb.isNotEmpty()) {
        SecLabel(t("apps.section.web"))
        Text(t("apps.section.web.sub"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp, modifier = Modifier.padding(top = 2.dp, bottom = 8.dp))
        // Sites that are not plainly allowed, or are watched, come first; the rest
        // are capped at five until expanded.
        val prominent = onWeb.filter { it.str("state") != "ON" || it.bool("watched") }
        // Everything not prominent. With, say, 3 prominent and 10 other sites, the collapsed list
        // shows 3 + 5 = 8 rows.
        val rest = onWeb.filter { it !in prominent }
        // Any search text or a filter other than all forces the full list, so matches are never
        // hidden behind the cap.
        val shown = if (showAll || search.isNotBlank() || filter != "all")
            onWeb else prominent + rest.take(5)
        for (it in shown) {
            AppRow(
                it,
                saving,
                onOn = { save(it.str("key"), buildJsonObject { put("state", jstr("ON")) }) },
                onLimit = { editLimit.value = it },
                onOff = { editOff.value = it },
                onWatch = { w -> save(it.str("key"), buildJsonObject { put("watched", jbool(w)) }) },
            )
        }
        // In the example above, 8 < 13, so the button appears and its label is formatted with 13.
        if (shown.size < onWeb.size) {
            TextButton(onClick = { showAll = true }, modifier = Modifier.fillMaxWidth()) {
                Text(t("apps.showall").format(onWeb.size))
            }
        }
    }

    // Also shown when the loaded list has no apps at all, not only when a filter or search hides
    // them.
    if (filtered.isEmpty()) {
        Text(t("apps.empty.filter"), color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.bodyMedium)
    }

    // "See app history" hub row beneath the list.
    Spacer(Modifier.height(6.dp))
    HubRow(Icons.Outlined.BarChart, t("apps.history"), t("apps.history.sub")) {
        // Opens the per-member usage route for the same id.
        nav.navigate("member/$id/usage")
    }

    // Editors.
    editLimit.value?.let { target ->
        AlertDialog(
            onDismissRequest = { editLimit.value = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { editLimit.value = null }) { Text(t("common.cancel")) } },
            title = { Text(t("apps.limit.title").format(target.str("label"))) },
            text = {
                LimitEditor(limitOptions, target) { minutes, watch ->
                    editLimit.value = null
                    // The dialog is closed before the save starts. The body sets the state, the
                    // chosen minutes and the watch flag together.
                    save(target.str("key"), buildJsonObject {
                        put("state", jstr("LIMIT")); put("limit_minutes", jint(minutes)); put("watched", jbool(watch))
                    })
                }
            },
        )
    }
    // Separate from the Limit dialog. Each one is driven only by its own target state.
    editOff.value?.let { target ->
        AlertDialog(
            onDismissRequest = { editOff.value = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { editOff.value = null }) { Text(t("common.cancel")) } },
            title = { Text(t("apps.off.title").format(target.str("label"))) },
            text = {
                OffEditor { from, until, watch ->
                    editOff.value = null
                    save(target.str("key"), buildJsonObject {
                        // Empty from or until strings are sent as JSON null, not as empty strings.
                        put("state", jstr("OFF")); put("off_from", if (from.isEmpty()) JsonNull else jstr(from))
                        put("off_until", if (until.isEmpty()) JsonNull else jstr(until)); put("watched", jbool(watch))
                    })
                }
            },
        )
    }
}

/**
 * One card per app or site. busy is true only for the row whose key is currently saving, and it
 * disables the three segments and the watch button.
 */
@Composable
private fun AppRow(
    a: JsonObject,
    saving: String,
    onOn: () -> Unit,
    onLimit: () -> Unit,
    onOff: () -> Unit,
    onWatch: (Boolean) -> Unit,
) {
    val sa = spruceAccents()
    val key = a.str("key")
    val state = a.str("state")
    val busy = saving == key
    ProtoCard(Modifier.padding(bottom = 9.dp), 16) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Without a decodable icon, the fallback tile shows the label's first character
                // uppercased, or nothing for an empty label.
                val iconBitmap = iconOf(key, a.str("icon"))
                if (iconBitmap != null) {
                    Image(
                        bitmap = iconBitmap,
                        contentDescription = null,
                        modifier = Modifier.size(38.dp).clip(RoundedCornerShape(9.dp))
                    )
                } else {
                    Box(
                        Modifier.size(38.dp).clip(RoundedCornerShape(9.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center,
                    ) { Text(a.str("label").take(1).uppercase(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold) }
                }
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(a.str("label"), fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                        // "New" badge — app installed in the last 7 days.
                        if (a.bool("installed") && isNewApp(a.str("first_seen"))) {
                            Spacer(Modifier.width(6.dp))
                            Surface(shape = RoundedCornerShape(999.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                                Text(t("apps.filter.new"), fontSize = 10.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer, modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp))
                            }
                        }
                    }
                    // The line turns coral for any state beginning with OFF, or when limit_reached
                    // is set.
                    Text(appStateLine(a), fontSize = 12.5.sp, maxLines = 2, color = if (state.startsWith("OFF") || a.bool("limit_reached")) sa.coralInk else MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The watch toggle appears only for apps that allow it. Tapping sends the inverse
                // of the current watched value.
                if (a.bool("can_watch")) {
                    val w = a.bool("watched")
                    IconButton(onClick = { onWatch(!w) }, enabled = !busy) {
                        WatchIcon(w)
                    }
                }
            }
            // A limited app shows its budget bar.
            if (state == "LIMIT") {
                // The bar gets the used and limit minutes as the object carries them.
                BudgetBar(a.int("used_minutes"), a.int("limit_minutes"), Modifier.padding(top = 8.dp))
            }
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection differs per segment: On needs the state to be exactly ON, Limit
                // exactly LIMIT, and Off any state starting with OFF. Tapping an already-selected
                // On still calls save.
                SegButton(t("apps.on"), state == "ON", sa.leaf, busy, onClick = onOn)
                SegButton(
                    if (state == "LIMIT") minutesLabel(a.int("limit_minutes")) else t("apps.limit"),
                    state == "LIMIT",
                    sa.ochre,
                    busy,
                    onClick = onLimit,
                )
                SegButton(
                    if (state == "OFF_TODAY") t("apps.offtoday.short") else t("apps.off"),
                    state.startsWith("OFF"),
                    sa.coral,
                    busy,
                    onClick = onOff,
                )
            }
        }
    }
}

@Composable
private fun RowScope.SegButton(text: String, selected: Boolean, color: Color, busy: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
            .background(if (selected) color else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(enabled = !busy, onClick = onClick).padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}

// The state line. usedtoday is appended only when the app ran;
// an app across devices says so; a plan says what set it.
@Composable
private fun appStateLine(a: JsonObject): String {
    // The usage tail and the device list are only used by the allowed branch, and the other states
    // ignore them. For example, an ON app with 25 used minutes on two devices gets the allowed
    // text, then the used-today text for 25 minutes, then both device names joined by a comma.
    val used = a.int("used_minutes")
    val usedTail = if (used > 0) " · ${t("apps.usedtoday").format(minutesLabel(used))}" else ""
    // Every devices element is cast to JsonPrimitive, and its raw content is used as the device
    // name.
    val devices = a.arr("devices").map { (it as JsonPrimitive).content }
    val across = if (devices.size > 1) " · ${devices.joinToString(", ")}" else ""
    // LIMIT shows a reached message once limit_reached is set, and used out of limit otherwise.
    // OFF picks a different message when source is plan.
    return when (a.str("state")) {
        "OFF_TODAY" -> t("apps.state.offtoday")
        "LIMIT" -> if (a.bool("limit_reached")) t("apps.state.reached")
            else t("apps.state.limit").format(minutesLabel(used), minutesLabel(a.int("limit_minutes")))
        "OFF" -> t(if (a.str("source") == "plan") "apps.state.offplan" else "apps.state.off")
        else -> "${t("apps.allowed")}$usedTail$across"
    }
}
