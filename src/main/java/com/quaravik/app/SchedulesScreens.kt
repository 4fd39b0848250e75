/*
 * Compose screens for browsing schedules and editing their time windows, backed by JSON objects
 * fetched through Api. Each screen keeps a reload counter that keys a LaunchedEffect, so bumping
 * it after a retry, create, save or delete fetches the data again. A failed fetch swaps the screen
 * for an ErrorBox whose retry bumps the same counter. Windows are JsonObjects with a type, a start
 * and end minute of the day and a days bitmask, and minToHHMM, daysLabel, winKey and the Grid24
 * ribbon render them. The detail screen edits one window at a time through a dialog whose fields
 * are state holders seeded from the chosen window.
 */
package com.quaravik.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
fun SchedulesScreen(nav: NavHostController, modifier: Modifier = Modifier) {
    // Null until the first fetch finishes, which is what shows LoadingBox; later reloads keep the
    // old list on screen while they fetch.
    var schedules by remember { mutableStateOf<List<JsonObject>?>(null) }
    // The create dialog reads this catalog's schedule_name_slots array, and no dialog is shown
    // while it is null.
    var cats      by remember { mutableStateOf<JsonObject?>(null) }
    var error     by remember { mutableStateOf("") }
    // Used only as the LaunchedEffect key: incrementing it reruns the fetch.
    var reload    by remember { mutableIntStateOf(0) }
    var showCreate by remember { mutableStateOf(false) }
    val scope     = rememberCoroutineScope()

    // Catalogs and schedules load in one try, so if Api.catalogs throws, the schedule list is not
    // fetched either and the message goes to error.
    LaunchedEffect(reload) {
        error = ""
        try {
            cats      = Api.catalogs()
            schedules = arr(Api.call("GET", "/schedules"), "schedules").map(::asObj)
        } catch (e: Exception) { error = e.message ?: "load failed" }
    }
    // An error takes priority over content; the retry bumps reload, and the effect clears error
    // before it fetches again.
    if (error.isNotEmpty()) return ErrorBox(error) { reload++ }
    val list = schedules ?: return LoadingBox()

    Box(modifier = modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(16.dp))
            EyebrowBack(t("settings.title")) { nav.popBackStack() }
            Spacer(Modifier.height(8.dp))
            PageTitle(t("screentime.title"))
            Lead(t("screentime.lead"))
            Spacer(Modifier.height(14.dp))
            // Each card opens the detail route built from the schedule's id field.
            for (s in list) ScheduleCard(s) { nav.navigate("schedule/${str(s, "id")}") }
            // The bottom space keeps the last card clear of the floating button.
            Spacer(Modifier.height(96.dp))
        }
        PineFab(t("screentime.newschedule"), Modifier.align(Alignment.BottomEnd).padding(20.dp)) { showCreate = true }
    }

    if (showCreate) {
        // This is remembered inside the if, so it is dropped when the dialog closes and each new
        // dialog starts with no name chosen.
        var nameKey by remember { mutableStateOf("") }
        val c = cats
        if (c != null) AlertDialog(
            onDismissRequest = { showCreate = false },
            title = { Text("New schedule") },
            text = {
                val names = arr(c, "schedule_name_slots").map { it.jsonPrimitive.content }
                DropdownField("Name", nameKey, names.map { it to it }) { nameKey = it }
            },
            confirmButton = {
                TextButton(enabled = nameKey.isNotEmpty(), onClick = {
                    showCreate = false
                    scope.launch { createSchedule(nameKey) { reload++ } }
                }) { Text("Create") }
            },
            dismissButton = { TextButton({ showCreate = false }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun ScheduleCard(s: JsonObject, onClick: () -> Unit) {
    val a = spruceAccents()
    // Windows are listed in the order the JSON array gives them.
    val windows = arr(s, "windows").map(::asObj)
    ProtoCard(modifier = Modifier.padding(bottom = 14.dp), radius = 22, onClick = onClick) {
        Column(Modifier.padding(18.dp)) {
            Text(str(s, "name").uppercase(), color = a.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
            for (w in windows) {
                val type = str(w, "window_type")
                // Badge colours follow the same grouping as Grid24: Study is ochre, Blocked and
                // Sleep share coral, and any other type, Allowed included, is leaf.
                val (bg, fg) = when (type) {
                    "STUDY" -> a.ochreSoft to a.ochreInk
                    "INTERNET_BLOCKED", "SLEEP" -> a.coralSoft to a.coralInk
                    else -> a.leafSoft to a.leafInk
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(color = bg, shape = RoundedCornerShape(999.dp)) {
                        Text(t(winKey(type)), modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = fg)
                    }
                    Spacer(Modifier.padding(5.dp))
                    Text("${minToHHMM(int_(w, "start_minute"))} – ${minToHHMM(int_(w, "end_minute"))}",
                        fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                    // The weighted spacer pushes the day label to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    Text(daysLabel(int_(w, "days_mask")), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                }
            }
            // When the array holds no window objects, the card falls back to the schedule's
            // window_count field.
            if (windows.isEmpty()) Text("${int_(s, "window_count")} windows",
                modifier = Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
            Spacer(Modifier.padding(7.dp))
            Grid24(windows, a)
        }
    }
}

/**
 * Bit i of the mask stands for dayNames[i], with Monday as bit 0. Three masks get names: 127 sets
 * all seven bits, 31 sets bits 0 to 4 (Mon to Fri) and 96 sets bits 5 and 6 (Sat, Sun). Any other
 * mask lists its set days, so 5 (bits 0 and 2) gives "Mon Wed", and 0 gives an empty string.
 */
private fun daysLabel(mask: Int): String {
    val dayNames = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    return when (mask) { 127 -> "Every day"; 31 -> "Weekdays"; 96 -> "Weekend"
        else -> dayNames.filterIndexed { i, _ -> (mask and (1 shl i)) != 0 }.joinToString(" ") }
}
/**
 * Maps a window type to the key passed to t; unknown types fall to the allowed key, which matches
 * the leaf colour they get.
 */
private fun winKey(type: String) = when (type) {
    "STUDY" -> "win.study"; "SLEEP" -> "win.sleep"; "INTERNET_BLOCKED" -> "win.blocked"; else -> "win.allowed" }

// The 24h ribbon showing each window of a schedule over the day.
@Composable
fun Grid24(windows: List<JsonObject>, a: SpruceAccents) {
    // The track is the theme outline at 60% opacity and is drawn first, so the windows paint over
    // it.
    val track = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)
    Canvas(modifier = Modifier.fillMaxWidth().height(8.dp)) {
        drawRoundRect(track, cornerRadius = androidx.compose.ui.geometry.CornerRadius(5.dp.toPx(), 5.dp.toPx()))
        for (w in windows) {
            val color = when (str(w, "window_type")) {
                "STUDY" -> a.ochre
                "INTERNET_BLOCKED", "SLEEP" -> a.coral
                else -> a.leaf
            }
            // Minutes become fractions of the 1440-minute day, so 540 (09:00) gives 0.375 of the
            // width.
            val x0 = int_(w, "start_minute") / 1440f
            val x1 = int_(w, "end_minute") / 1440f
            // A window from 22:00 to 07:00 has x0 ≈ 0.917 and x1 ≈ 0.292, so it takes the else
            // branch and draws 0.917 to the right edge plus 0 to 0.292. Equal start and end also
            // land there and fill the whole ribbon.
            if (x1 > x0) drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(size.width * x0, 0f),
                size = androidx.compose.ui.geometry.Size(size.width * (x1 - x0), size.height))
            else { // wraps midnight: two segments
                drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(size.width * x0, 0f),
                    size = androidx.compose.ui.geometry.Size(size.width * (1f - x0), size.height))
                drawRect(color, topLeft = androidx.compose.ui.geometry.Offset.Zero,
                    size = androidx.compose.ui.geometry.Size(size.width * x1, size.height))
            }
        }
    }
}

@Composable
fun ScheduleDetailScreen(nav: NavHostController, id: String) {
    var schedule by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    // The holders are kept as objects as well as delegated vars, so they can be passed to
    // ScheduleDetailSaveButton while the local var reads and writes the same state.
    val reloadS = remember { mutableIntStateOf(0) }
    var reload by reloadS
    val editWindowS = remember { mutableStateOf<JsonObject?>(null) }
    var editWindow by editWindowS
    val scope = rememberCoroutineScope()

    // Fetches every schedule and keeps the one whose id matches this route's id.
    LaunchedEffect(reload) {
        error = ""
        try {
            val all = arr(Api.call("GET", "/schedules"), "schedules").map(::asObj)
            schedule = all.firstOrNull { str(it, "id") == id }
        } catch (e: Exception) { error = e.message ?: "load failed" }
    }
    if (error.isNotEmpty()) return ErrorBox(error) { reload++ }
    val s = schedule ?: return LoadingBox()
    val windows = arr(s, "windows").map(::asObj)

    Column(Modifier.fillMaxSize().padding(14.dp)) {
        ScreenHeader(str(s, "name"), onBack = { nav.popBackStack() }, actions = {
            TextButton({ scope.launch { applySchedule(id, nav) } }) { Text("Apply", fontWeight = FontWeight.SemiBold) }
        })
        Text("Precedence: Sleep > Study > Blocked > Allowed", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        // An empty object opens the dialog in new-window mode, since its id reads as empty.
        Button({ editWindow = buildJsonObject { } }, Modifier.fillMaxWidth()) { Text("+ New window") }
        Spacer(Modifier.height(8.dp))
        LazyColumn {
            // Keying items by window id keeps each row's identity stable across reloads.
            items(windows, key = { str(it, "id") }) { w ->
                ScheduleWindowItem(w) { editWindow = w }
            }
        }
    }

    // The dialog shows while editWindow is non-null, and every close path sets it back to null.
    editWindow?.let { w ->
        val isNew = str(w, "id").isEmpty()
        // remember(w) reseeds the fields whenever a different window is opened. New windows start
        // on mask 31 (Mon to Fri), from 16:00 to 20:00, with Internet allowed.
        val daysS = remember(w) { mutableIntStateOf(if (isNew) 31 else int_(w, "days_mask")) }
        val startS = remember(w) { mutableIntStateOf(if (isNew) 16 * 60 else int_(w, "start_minute")) }
        val endS = remember(w) { mutableIntStateOf(if (isNew) 20 * 60 else int_(w, "end_minute")) }
        val typeS = remember(w) { mutableStateOf(if (isNew) "INTERNET_ALLOWED" else str(w, "window_type")) }
        var days by daysS; var start by startS; var end by endS; var type by typeS
        AlertDialog(
            onDismissRequest = { editWindow = null },
            title = { Text(if (isNew) "New window" else "Edit window") },
            text = {
                Column {
                    DayChips(days) { days = it }
                    Spacer(Modifier.height(8.dp))
                    // Time options carry the minute of the day as their value, so the chosen
                    // string parses straight back to an Int; 960 shows as 16:00.
                    DropdownField("Start", start.toString(), timeOptions) { start = it.toInt() }
                    Spacer(Modifier.height(8.dp))
                    DropdownField("End", end.toString(), timeOptions) { end = it.toInt() }
                    Spacer(Modifier.height(8.dp))
                    DropdownField("Type", type, listOf("INTERNET_ALLOWED" to "Internet allowed",
                        "INTERNET_BLOCKED" to "Internet blocked", "STUDY" to "Study", "SLEEP" to "Sleep")) { type = it }
                }
            },
            confirmButton = { ScheduleDetailSaveButton(daysS, startS, endS, typeS, scope, isNew, id, w, editWindowS, reloadS) },
            dismissButton = { Row {
                // Delete appears only for saved windows. The dialog closes before the request
                // starts, and deleteWindow receives a callback that bumps reload.
                if (!isNew) TextButton({ editWindow = null; scope.launch { deleteWindow(w) { reload++ } } }) {
                    Text("Delete", color = MaterialTheme.colorScheme.error) }
                TextButton({ editWindow = null }) { Text("Cancel") }
            } },
        )
    }
}

/**
 * Hours wrap modulo 24, so 1500 minutes gives 25 % 24 = 1 and 0 minutes, printed as "01:00", and
 * 1440 prints as "00:00".
 */
fun minToHHMM(m: Int): String = "%02d:%02d".format(m / 60 % 24, m % 60)
// Start and end choices every quarter hour: the value is the minute of the day as a string.
val timeOptions: List<Pair<String, String>> = (0 until 1440 step 15).map { it.toString() to minToHHMM(it) }

/**
 * Shows the same type, time range and day label as a card row, but as plain text without the
 * coloured badge.
 */
@Composable
fun windowSummary(w: JsonObject) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(t(winKey(str(w, "window_type"))), fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.padding(5.dp))
        Text("${minToHHMM(int_(w, "start_minute"))} – ${minToHHMM(int_(w, "end_minute"))}")
        Spacer(Modifier.weight(1f))
        Text(daysLabel(int_(w, "days_mask")), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// "Apply" sends the schedule's windows to the network, then leaves the screen.
suspend fun applySchedule(id: String, nav: NavHostController) {
    // A failed request returns early and the screen stays open; only a success pops back.
    try { Api.call("POST", "/schedules/$id/apply") } catch (_: Exception) { return }
    nav.popBackStack()
}

/**
 * New windows are posted under the schedule id, and existing ones are patched by their own id. A
 * failure returns without touching reload; a success increments it, which reruns the detail
 * screen's fetch.
 */
suspend fun saveWindow(isNew: Boolean, id: String, body: JsonObject, w: JsonObject, reload: MutableIntState) {
    try {
        if (isNew) Api.call("POST", "/schedules/$id/windows", body) else Api.call("PATCH", "/windows/${str(w, "id")}", body)
    } catch (_: Exception) { return }
    reload.intValue++
}

/**
 * These helpers read or write the current value of the state holder given to them.
 */
fun daysMask(s: MutableIntState): Int = s.intValue
fun startMinute(s: MutableIntState): Int = s.intValue
fun endMinute(s: MutableIntState): Int = s.intValue
fun windowType(s: MutableState<String>): String = s.value
fun setEditWindow(s: MutableState<JsonObject?>, v: JsonObject?) { s.value = v }
