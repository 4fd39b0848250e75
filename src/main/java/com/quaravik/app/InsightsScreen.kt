/*
 * Shows a scrollable insights page built from one stats request for the chosen time window: an
 * hourly chart, the top apps, and a breakdown per member or, failing that, per device. The
 * LaunchedEffect reloads whenever the retry counter or the range changes. The error string and the
 * nullable data then pick what is drawn: the error box, the loading box or the page. A private
 * extension turns a JSON array into AppStat rows for the page-wide list and for each member's or
 * device's list. Tapping a member or device row navigates to its detail route.
 */
package com.quaravik.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.serialization.json.JsonObject

/**
 * Each element of the array under key becomes an AppStat, in order, built from its app, label,
 * count and blocked fields.
 */
private fun JsonObject.appStats(key: String): List<AppStat> =
    arr(this, key).map { asObj(it) }
        .map { AppStat(str(it, "app"), str(it, "label"), int_(it, "count"), int_(it, "blocked")) }

@Composable
fun InsightsScreen(nav: NavHostController, modifier: Modifier = Modifier) {
    // Null means no load has succeeded yet. A reload does not reset it, so the old page stays
    // visible while a new range loads.
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf("") }
    // Only ever incremented; bumping it re-keys the effect below and so forces a fresh request.
    var retry by remember { mutableIntStateOf(0) }
    // Sent verbatim as the hours query, so "168" requests /stats?hours=168. It is saveable so the
    // chosen window survives recreation, while the other state starts over.
    var rangeH by rememberSaveable { mutableStateOf("24") } // 24 or 168

    // A change to either key cancels any request still running and starts a new one.
    LaunchedEffect(retry, rangeH) {
        // The error is cleared before the call so a retry leaves the error box; a failed call
        // lands in the catch as a load failure. A run cancelled by a newer one is no failure.
        try { err = ""; data = Api.call("GET", "/stats?hours=$rangeH") }
        catch (e: kotlinx.coroutines.CancellationException) { throw e }
        catch (e: Exception) { err = e.message ?: "load failed" }
    }

    // An error wins over any loaded data. Retry bumps the counter, and the effect then clears err
    // before calling again.
    if (err.isNotEmpty()) { ErrorBox(err) { retry++ }; return }
    val d = data ?: run { LoadingBox(); return }

    // Read here in composable scope and handed to the chart as a plain value.
    val surface = MaterialTheme.colorScheme.surface

    // Each hourly entry becomes (hour, allowed, blocked).
    val hourly = arr(d, "hourly").map { asObj(it) }
        .map { Triple(int_(it, "hour"), int_(it, "allowed"), int_(it, "blocked")) }
    val devices = arr(d, "devices").map { asObj(it) }
    // A member whose queries and minutes_today are both 0 is dropped. If every member is dropped,
    // the card falls back to device rows.
    val members = arr(d, "members").map { asObj(it) }
        .filter { int_(it, "queries") > 0 || int_(it, "minutes_today") > 0 }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
    ) {
        Spacer(Modifier.height(16.dp))
        PageTitle(t("insights.title")); Lead(t("activity.lead"))
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            // Selection compares against the exact strings written by these handlers, and each
            // write re-triggers the load.
            ProtoChip(t("insights.range.24"), selected = rangeH == "24") { rangeH = "24" }
            ProtoChip(t("insights.range.7"), selected = rangeH == "168") { rangeH = "168" }
        }

        ProtoCard(Modifier.padding(top = 16.dp), radius = 22) {
            Column(Modifier.padding(18.dp)) {
                SecLabel(t("insights.byhour")); Spacer(Modifier.height(4.dp))
                LegendRow(); Spacer(Modifier.height(12.dp))
                HourlyActivityChart(hourly, surface)
            }
        }

        ProtoCard(Modifier.padding(top = 16.dp), radius = 22) {
            Column(Modifier.padding(18.dp)) {
                SecLabel(t("insights.topapps")); Spacer(Modifier.height(10.dp))
                AppBarList(d.appStats("top_apps"))
            }
        }

        SectionCard(t("insights.perdevice")) {
            if (members.isNotEmpty()) {
                members.forEach { m ->
                    Column(Modifier.fillMaxWidth().clickable { nav.navigate("member/${str(m, "member_id")}/usage") }.padding(vertical = 6.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // An icon key missing from deviceIconEmoji shows ❔.
                            Text("${deviceIconEmoji[str(m, "icon")] ?: "❔"}  ${str(m, "name")}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            Text(minutesLabel(int_(m, "minutes_today")) + " · ${int_(m, "blocked")} ${t("insights.blocked").lowercase()}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.height(4.dp)); AppBarList(m.appStats("top_apps"))
                    }
                    Spacer(Modifier.height(6.dp))
                }
            } else {
                // No active members: fall back to per-device rows.
                devices.forEach { dv ->
                    Column(Modifier.fillMaxWidth().clickable { nav.navigate("device/${str(dv, "device_id")}") }.padding(vertical = 6.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("${deviceIconEmoji[str(dv, "icon")] ?: "❔"}  ${str(dv, "name")}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            Text("${int_(dv, "queries")} queries · ${int_(dv, "blocked")} blocked", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.height(4.dp)); AppBarList(dv.appStats("top_apps"))
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }
            // Shown only when both lists are empty. With members empty but devices present, the
            // device rows above are drawn instead.
            if (devices.isEmpty() && members.isEmpty()) Text("No activity yet in this window.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(24.dp))
    }
}
