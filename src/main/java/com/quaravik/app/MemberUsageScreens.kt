/*
 * Loads one member's usage for a one-day or seven-day window from the API and shows it as a
 * scrolling page: a total, one card per app, and a list of devices. MemberUsageScreen keeps its
 * load state in remembered Compose state. A LaunchedEffect keyed on the retry counter and the
 * range refetches that state. The body then shows an error box, a loading box or the content,
 * depending on which state is set. SourceBadge turns each app's source string into a short exact
 * or estimate label, which is shown beside the app's name.
 */
package com.quaravik.app

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.serialization.json.JsonObject

/**
 * Per-app and per-device usage for one member: minutes, a source badge and a
 * budget bar where one exists.
 */
@Composable
fun MemberUsageScreen(nav: NavHostController, id: String) {
    // Null means nothing has loaded yet. The effect never resets this to null, so after a range
    // change the previous response stays on screen until the new one replaces it.
    var data by remember { mutableStateOf<JsonObject?>(null) }
    // Fetched once. Empty means the name is still unknown, so the header falls back to the members
    // title and the next effect run tries the lookup again.
    var memberName by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // ErrorBox increments this counter. Each new value is a new effect key, which restarts the
    // load.
    var retry by remember { mutableIntStateOf(0) }
    // 1 = last 24 hours (default), 7 = last 7 days. rememberSaveable keeps a
    // rotation on the chosen window instead of snapping back to default.
    var range by rememberSaveable { mutableStateOf("1") }
    val scope = rememberCoroutineScope()

    // Depends on `range`, so flipping 24h ↔ 7d refetches the same window for
    // apps, devices and the total together.
    LaunchedEffect(retry, range) {
        // Clears any earlier failure so the body can show data, or LoadingBox, again.
        error = ""
        try {
            // The range string goes straight into the query, so "1" asks for 1 day and "7" for 7
            // days.
            data = Api.call("GET", "/members/$id/usage?days=$range")
            // The name comes from a second request wrapped in runCatching. If that request fails,
            // the header simply stays generic and the usage still shows, because the failure never
            // reaches the error path below.
            if (memberName.isEmpty()) {
                memberName = runCatching {
                    str(Api.call("GET", "/members/$id"), "name")
                }.getOrDefault("")
            }
        } catch (e: Exception) { error = e.message ?: "load failed" }
    }

    // An error wins over loaded data. The early return skips the rest of the layout, and retry++
    // re-keys the effect.
    if (error.isNotEmpty()) { ErrorBox(error) { retry++ }; return }
    val d = data ?: run { LoadingBox(); return }
    val apps = arr(d, "apps").map { asObj(it) }
    // Devices with zero minutes are dropped here, while apps are kept even at zero.
    val devices = arr(d, "devices").map { asObj(it) }.filter { int(it, "minutes") > 0 }
    val spruce = spruceAccents()
    // The largest app total, or 0 when there are no apps. It is the denominator for every app's
    // bar.
    val maxMin = apps.maxOfOrNull { int(it, "minutes") } ?: 0

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
    ) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(memberName.ifEmpty { t("members.title") }) { nav.popBackStack() }
        Spacer(Modifier.height(8.dp))
        PageTitle(t("apps.history"))
        Lead(t("apps.history.lead"))
        Spacer(Modifier.height(12.dp))
        // 24 h ↔ 7 d.
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Changing range re-keys the LaunchedEffect, so tapping a chip triggers a fresh fetch
            // for that window.
            ProtoChip(t("insights.range.24"), range == "1") { range = "1" }
            ProtoChip(t("insights.range.7"), range == "7") { range = "7" }
        }
        Spacer(Modifier.height(14.dp))
        Text(
            minutesLabel(int(d, "total_minutes")),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 34.sp,
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Medium,
        )
        Text(
            t(if (range == "1") "member.today" else "insights.range.7"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.5.sp,
        )
        Spacer(Modifier.height(14.dp))
        for (a in apps) {
            val blocked = bool(a, "blocked")
            ProtoCard(Modifier.padding(bottom = 10.dp), radius = 18) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(str(a, "label"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.width(7.dp))
                                SourceBadge(str(a, "source"))
                            }
                            Spacer(Modifier.height(2.dp))
                            Text(
                                minutesLabel(int(a, "minutes")),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Relative-usage bar: this app vs the member's top app.
                    Canvas(
                        Modifier.fillMaxWidth().height(7.dp)
                    ) {
                        drawRoundRect(Color(0x14000000), cornerRadius = CornerRadius(4f, 4f))
                        if (maxMin > 0) {
                            // The bar width is scaled by this app's share of the top app. For
                            // example, 30 minutes against a top of 120 gives 0.25, a quarter-width
                            // bar. The top app always fills the full width. The maxMin > 0 check
                            // avoids dividing by zero when every app has zero minutes.
                            val frac = int(a, "minutes").toFloat() / maxMin
                            // Blocked apps draw in the coral accent and all others in the leaf
                            // accent, over the faint full-width track drawn just above.
                            drawRoundRect(
                                if (blocked) spruce.coral else spruce.leaf,
                                size = Size(size.width * frac, size.height),
                                cornerRadius = CornerRadius(4f, 4f),
                            )
                        }
                    }
                    // Only apps with a positive budget get a BudgetBar. It is fed used_minutes and
                    // budget_minutes, which are fields separate from the minutes shown above.
                    if (int(a, "budget_minutes") > 0) {
                        Spacer(Modifier.height(8.dp))
                        BudgetBar(int(a, "used_minutes"), int(a, "budget_minutes"))
                    }
                }
            }
        }
        // A dash stands in for the app list when the response has no apps.
        if (apps.isEmpty()) {
            Text("—", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // Per-device breakdown.
        if (devices.isNotEmpty()) {
            // The device section, header included, appears only when at least one device has
            // positive minutes.
            SecLabel(t("member.devices"), Modifier.padding(top = 10.dp))
            Spacer(Modifier.height(8.dp))
            for (v in devices) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // An icon key missing from deviceIconEmoji yields an empty glyph. The device
                    // name still shows, just after the two spaces.
                    val glyph = deviceIconEmoji[str(v, "icon")] ?: ""
                    Text("$glyph  ${str(v, "name")}", fontSize = 14.sp)
                    Text(
                        minutesLabel(int(v, "minutes")),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Accuracy badge: agent-measured (exact) vs estimated. */
@Composable
private fun SourceBadge(source: String) {
    // No badge is drawn when the app has no source value.
    if (source.isEmpty()) return
    // "agent" maps to the exact label, and "mixed" to the exact label with a trailing "+". Any
    // other non-empty value falls through to the estimate label.
    val label = when (source) {
        "agent" -> t("member.usage.exact")
        "mixed" -> "${t("member.usage.exact")}+"
        else -> t("member.usage.estimate")
    }
    Surface(shape = RoundedCornerShape(999.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(
            label,
            Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
