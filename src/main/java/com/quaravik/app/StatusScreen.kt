/*
 * Renders a network status page from a JSON object fetched from /status/network: a resolver health
 * card, then rows for the main host, cache and uptime figures, and one row per DDNS entry. The
 * fetch runs in a LaunchedEffect keyed on a retry counter, so bumping the counter from the error
 * box reruns the request. Until data or an error arrives the screen shows a loading box, and an
 * error replaces the whole page. ConnRow draws each row as a card with an icon, a title, a
 * subtitle and an optional trailing slot.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.serialization.json.JsonObject

@Composable
fun StatusScreen(nav: NavHostController) {
    // Null until a request succeeds; the effect never resets it.
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    // Only the error box's retry callback increments this, and each change restarts the effect
    // below.
    var retry by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(retry) {
        // Clearing the error first lets the loading box show while the retried request runs,
        // because data is still null after a failed load.
        error = ""
        try { data = Api.call("GET", "/status/network") }
        catch (e: Exception) { error = e.message ?: "load failed" }
    }

    if (error.isNotEmpty()) {
        ErrorBox(error) { retry++ }
        // The early return skips the rest of the composition, so the page body is never drawn
        // while an error is set.
        return
    }
    // run draws the loading box and yields Unit, so the elvis both shows it and leaves the
    // function while data is null.
    val status = data ?: return run { LoadingBox() }
    val accent = spruceAccents()
    // This flag drives the icon colour, the icon, the headline and the main host chip below.
    val ok = bool(status, "local_resolver_ok")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("settings.title")) { nav.popBackStack() }
        Spacer(Modifier.height(8.dp))
        PageTitle(t("connection.title"))
        Lead(t("connection.lead"))
        Spacer(Modifier.height(16.dp))

        ProtoCard(cornerRadius = 22.dp) {
            Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = if (ok) accent.leafSoft else accent.coralSoft,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        if (ok) CheckSquircle(Modifier.size(20.dp), accent.leafInk)
                        else AlertDot()
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        if (ok) t("connection.healthy") else t("connection.issue"),
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        t("connection.healthy.sub"),
                        fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        ConnRow(Icons.Outlined.Dns, t("connection.main"), Session.host) {
            // When the resolver check is not OK, the chip shows an ellipsis instead of the online
            // label.
            OkChip(if (ok) t("ok.online") else "…")
        }

        val cache = obj(status, "cache")
        // A missing cache object counts as zero entries.
        val entries = if (cache != null) int_(cache, "entries") else 0
        val uptime = int_(status, "uptime_seconds")
        // Uptime splits into whole hours and leftover minutes: 7384 s gives 7384/3600 = 2 h, and
        // 7384 % 3600 = 184 s, 184/60 = 3 m, so the text reads "2h 3m".
        ConnRow(Icons.Outlined.Wifi, t("connection.filtering"),
            "$entries cached · ${uptime / 3600}h ${uptime % 3600 / 60}m uptime")

        arr(status, "ddns").map { asObj(it) }.forEach { d ->
            ConnRow(Icons.Outlined.Dns, str(d, "hostname"),
                "resolved ${str(d, "last_resolved_ip").ifEmpty { "—" }}") {
                // Only the exact state VERIFIED gets the healthy chip; any other state shows an
                // alert dot.
                if (str(d, "state") == "VERIFIED") OkChip(t("ok.healthy")) else AlertDot()
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one card row with an icon, a two-line text block and an optional trailing composable.
 */
@Composable
private fun ConnRow(icon: ImageVector, title: String, sub: String, trailing: (@Composable () -> Unit)? = null) {
    ProtoCard(Modifier.padding(bottom = 11.dp), cornerRadius = 18.dp) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the free width, which pushes the trailing slot to
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                Text(sub, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The gap is added only when a trailing slot exists, so rows without one end flush
            // with the text.
            if (trailing != null) { Spacer(Modifier.width(8.dp)); trailing() }
        }
    }
}
