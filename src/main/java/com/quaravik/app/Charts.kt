package com.quaravik.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Charts drawn directly on Canvas. Colors are fixed status colors
// (allowed green / blocked red), not taken from the theme.

// Status colors, named for what they mean (not a specific hue) so UI code
// reads by intent: ChartAllowed = an allowed request, ChartBlocked = a blocked one.
val ChartAllowed = Color(0xFF3FA672)   // green  = allowed
val ChartBlocked = Color(0xFFD9553C)   // red    = blocked
private val GridInk   = Color(0x22FFFFFF)

@Composable
fun StatTile(value: String, label: String, color: Color = ChartAllowed, modifier: Modifier = Modifier) {
    Column(
        modifier
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
            .padding(14.dp)
    ) {
        Text(value, color = color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** 24-bar stacked hourly histogram. Bars scale to the busiest hour; a baseline
 *  grid line anchors them. Rounded bars, blocked stacked under allowed. */
@Composable
fun HourlyActivityChart(hourly: List<Triple<Int, Int, Int>>, color: Color) {
    // (hour, allowed, blocked). A tapped hour shows that hour's exact
    // allowed/blocked counts in a caption below, since 24 bars leave no room for
    // per-bar numeric labels.
    var sel by remember { mutableIntStateOf(-1) }
    // maxVal is kept at least 1, so an all-zero or empty list never divides by zero below.
    val maxVal = hourly.maxOfOrNull { it.second + it.third }?.coerceAtLeast(1) ?: 1
    Column {
        Box(
            Modifier
                .fillMaxWidth()
                .height(150.dp)
                .pointerInput(hourly) { detectTapGestures { offset ->
                    val slot = size.width / 24f
                    // Maps a tap to one of 24 equal slots, clamped so a tap on the right edge
                    // still lands on hour 23.
                    sel = (offset.x / slot).toInt().coerceIn(0, 23)
                } }
        ) {
            Canvas(Modifier.fillMaxWidth().height(150.dp)) {
                val slot = size.width / 24f
                val gap = 2.dp.toPx()
                val barW = slot - gap
                val chartH = size.height            // full canvas height
                drawLine(GridInk, Offset(0f, chartH), Offset(size.width, chartH), 1.dp.toPx())
                hourly.forEachIndexed { i, (_, a, b) ->
                    val left = i * slot + gap / 2
                    val total = a + b
                    // Empty hours draw nothing; only the baseline shows there.
                    if (total == 0) return@forEachIndexed
                    // Heights share one scale: the busiest hour (allowed + blocked) fills the
                    // canvas minus 4dp of headroom. With maxVal 40 on a 150px canvas, an hour of
                    // 10 blocked gets a blocked segment of about a quarter of that usable height.
                    val blockedH = b / maxVal.toFloat() * (chartH - 4.dp.toPx())
                    // Takes the allowed part as the total's height minus the blocked part, so the
                    // whole stack tracks the total even when the two parts round differently.
                    val allowedH = total / maxVal.toFloat() * (chartH - 4.dp.toPx()) - blockedH
                    // stack: blocked (base/red) then allowed (above it/green)
                    if (b > 0) { roundedBar(left, chartH - blockedH, barW, blockedH, 4.dp.toPx(), ChartBlocked) }
                    if (a > 0) {
                        // The allowed segment sits above the blocked one, lifted by one gap only
                        // when a blocked segment lies beneath it.
                        roundedBar(left, chartH - blockedH - (if (b > 0) gap else 0f) - allowedH, barW, allowedH, 4.dp.toPx(),
                            if (i == sel) ChartAllowed else ChartAllowed.copy(alpha = 0.88f))
                    }
                }
            }
        }
        // Hour labels along the bottom, below the bars.
        val lblHours = listOf("12a", "6a", "12p", "6p", "11p")
        Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            lblHours.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp) }
        }
        // Hour tapped → its allowed/blocked counts.
        if (sel in hourly.indices) {
            // Looks up by list position, not by the hour inside the triple, so this assumes the
            // list holds 24 entries in hour order; a tap in a slot with no entry shows nothing.
            val (hr, a, b) = hourly[sel]
            Text("%02d:00 — %d allowed, %d blocked".format(hr, a, b),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp))
        }
    }
}

private fun DrawScope.roundedBar(
    x: Float, y: Float, w: Float, h: Float, r: Float, c: Color
) {
    // The corner radius is capped by the height and half the width, so thin or short bars never
    // get a radius larger than the bar itself.
    val rr = minOf(r, h, w / 2)
    drawRoundRect(c, Offset(x, y), Size(w, h), CornerRadius(rr, rr))
}

/**
 * Per-app bar list: each row shows the app label, a bar split into allowed
 * and blocked requests, and the total count.
 */
@Composable
fun AppBarList(items: List<AppStat>, modifier: Modifier = Modifier) {
    val top = items.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
    Column(modifier.fillMaxWidth()) {
        items.forEach { s ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the app identifier when there is no display label.
                val label = s.label.ifEmpty { s.app }
                Text(label, modifier = Modifier.width(96.dp), maxLines = 1, style = MaterialTheme.typography.bodySmall)
                Box(Modifier.weight(1f).height(16.dp)) {
                    Canvas(Modifier.fillMaxWidth().height(16.dp)) {
                        val w = size.width
                        // All rows share one scale, the largest count, so the busiest app's bar
                        // spans the full width and the others are in proportion to it.
                        val totalW = s.count / top.toFloat() * w
                        val blockedW = s.blocked / top.toFloat() * w
                        // Clamped at zero so a blocked value larger than the count cannot give a
                        // negative width.
                        val allowedW = (totalW - blockedW).coerceAtLeast(0f)
                        val r = 4.dp.toPx(); val gap = 2.dp.toPx()
                        // Bars use a fixed 12px height at a 2px offset, raw pixels rather than dp,
                        // inside the 16dp canvas.
                        if (allowedW > 0) roundedBar(0f, 2f, allowedW, 12f, r, ChartAllowed)
                        // The blocked segment starts right after the allowed one, with a gap only
                        // when an allowed segment is drawn.
                        if (blockedW > 0) roundedBar(allowedW + (if (allowedW > 0) gap else 0f), 2f, blockedW, 12f, r, ChartBlocked)
                    }
                }
                Text("${s.count}", modifier = Modifier.padding(start = 6.dp).width(44.dp),
                    style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
            }
        }
        // With an empty list no rows are drawn, so this text is the only thing shown.
        if (items.isEmpty()) Text("No app activity in this window.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Small legend swatches. */
@Composable
fun LegendRow() {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        legendChip(ChartAllowed, "Allowed")
        legendChip(ChartBlocked, "Blocked")
    }
}

@Composable
private fun legendChip(c: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(c, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(5.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
