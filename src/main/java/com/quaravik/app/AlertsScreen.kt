/*
 * Fetches up to 80 recent events from the server and shows each as a card with a tone-coloured
 * icon chip, a one-line English summary and a local timestamp. AlertsScreen loads inside a
 * LaunchedEffect keyed on a retry counter, so bumping that counter from the error box runs the
 * fetch again. Until the first load finishes a loading box shows, and any non-empty error message
 * replaces the whole list. For each event, toneFor picks the chip from its "type", and describe
 * builds the sentence from the type plus a nested "detail" object that arrives as JSON text inside
 * a string field.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Maps an event type to a chip style. Types not listed here, such as "ddns.recovered" or any new
 * server type, fall through to OK and so get the green check.
 */
private fun toneFor(type: String): AlertTone = when (type) {
    "device.new" -> AlertTone.WARN
    "device.attested" -> AlertTone.OK
    "app.activity" -> AlertTone.EYE
    "app.installed" -> AlertTone.WARN
    "child.protected", "settings.migrated" -> AlertTone.OK
    "child.unprotected" -> AlertTone.BAD
    "child.agent_offline" -> AlertTone.BAD
    "child.tamper_repaired" -> AlertTone.BAD
    "token.shared", "ddns.mismatch" -> AlertTone.WARN
    "ddns.failed", "lists.refresh_failed", "doh.unhealthy" -> AlertTone.BAD
    else -> AlertTone.OK
}

/**
 * The "detail" field is JSON encoded as a string, so it is parsed again on every call. Anything
 * thrown while parsing or converting it gives null, and every reader below then treats the detail
 * as absent.
 */
private fun detailOf(e: JsonObject): JsonObject? =
    try { Json.parseToJsonElement(str(e, "detail")).asObj() } catch (_: Throwable) { null }

fun describe(e: JsonObject): String {
    val d = detailOf(e)
    val app = d?.let { str(it, "app_label") } ?: ""
    // Prefers the event's device_name. If that is empty it falls back to the first 8 characters of
    // the detail's device_id, so "a1b2c3d4e5f6" shows as "a1b2c3d4". If neither is present the
    // result is empty.
    val who = str(e, "device_name").ifEmpty { d?.let { str(it, "device_id") }?.take(8) ?: "" }
    return when (val type = str(e, "type")) {
        "app.activity" -> "$app used on ${who.ifEmpty { "a device" }}"
        "app.installed" -> {
            // Uses a non-empty member_name from the detail, then the device label, and finally the
            // fixed "A child".
            val actor = d?.let { str(it, "member_name") }?.takeIf { it.isNotEmpty() }
                ?: who.ifEmpty { "A child" }
            "$actor installed $app"
        }
        "device.new" -> "New device seen (${d?.let { str(it, "ip") } ?: ""})"
        "device.attested" -> "Home device auto-approved (${d?.let { str(it, "ip") } ?: ""})"

        "child.unprotected" ->
            "${d?.let { str(it, "member_name") }.orEmpty().ifEmpty { who }}'s phone is not fully protected"
        "child.protected" ->
            "${d?.let { str(it, "member_name") }.orEmpty().ifEmpty { who }}'s phone is protected again"
        "child.agent_offline" -> {
            val host = who.ifEmpty { "a phone" }
            // The suffix is added only when the detail's auto_killed is true. A missing detail
            // gives null, which does not equal true, so no suffix is added.
            val kill = if (d?.let { bool(it, "auto_killed") } == true)
                ". Its internet is paused until it's back" else ""
            "Family Guard on $host stopped responding$kill"
        }
        "child.tamper_repaired" ->
            "Someone changed protection settings on " +
                "${d?.let { str(it, "member_name") }.orEmpty().ifEmpty { who }}'s phone. " +
                "Family Guard put them back"

        "token.shared" ->
            "Secure-DNS address used from two places at once ($who)"
        "ddns.mismatch" -> {
            val host = d?.let { str(it, "hostname") } ?: ""
            "Your DDNS name ($host) points to another address. Nothing is " +
                "blocked: your router's own reports are current"
        }
        "ddns.failed" ->
            "Home address check failed: devices without Family Guard or " +
                "Private DNS are blocked until it matches again"
        "ddns.recovered" -> "Home address check passes again"

        "settings.migrated" -> {
            val child = d?.let { str(it, "member_name") }.orEmpty()
            // A non-empty "kept" wins over "copied_from". For example, if kept is empty and
            // copied_from is "Tablet", the line below produces ` (from "Tablet")`. With neither
            // value present, no clause is added.
            val source = d?.let { str(it, "kept") }?.takeIf { it.isNotEmpty() }
                ?: d?.let { str(it, "copied_from") }.orEmpty()
            val from = if (source.isNotEmpty()) " (from \"$source\")" else ""
            val bypass =
                if (d?.let { bool(it, "bypass_to_trusted") } == true)
                    ". Bypass became Trusted." else ""
            // Joins the names in conflict_ignored with ", ". For example, ["Phone","Laptop"]
            // becomes `. Another device used "Phone", "Laptop", not kept.` An empty or missing
            // array adds nothing.
            val ignored = d?.let { arr(it, "conflict_ignored") }
                ?.takeIf { it.isNotEmpty() }
                ?.joinToString(prefix = ". Another device used ",
                    postfix = ", not kept.") { "\"${(it as JsonPrimitive).content}\"" }
                .orEmpty()
            "$child now has their own settings$from$bypass$ignored"
        }
        else -> type
    }
}

@Composable
fun AlertsScreen(nav: NavHostController) {
    // Null means nothing has loaded yet. An empty list means the load succeeded but returned no
    // events.
    val events = remember { mutableStateOf<List<JsonObject>?>(null) }
    val error = remember { mutableStateOf("") }
    // Bumped to reload the events.
    val retry = remember { mutableIntStateOf(0) }
    // Reruns each time retry changes. The error is cleared first, while earlier events are kept,
    // so a retry after a failed first load goes back to the loading box.
    LaunchedEffect(retry.intValue) {
        try {
            error.value = ""
            events.value = Api.call("GET", "/events?limit=80").let {
                arr(it, "events").map { e -> e.asObj() }
            }
        } catch (e: Exception) {
            error.value = e.message ?: "load failed"
        }
    }
    // An error takes priority over any loaded list. Tapping retry increments the effect key, which
    // starts a fresh fetch.
    if (error.value.isNotEmpty()) return ErrorBox(error.value) { retry.intValue++ }
    val list = events.value ?: return LoadingBox()

    spruceAccents()
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("settings.title"), onBack = { nav.popBackStack() })
        Spacer(Modifier.height(8.dp))
        PageTitle(t("alerts.title"))
        Spacer(Modifier.height(14.dp))

        // The empty-state text sits above the LazyColumn, which still renders so that the trailing
        // note stays visible.
        if (list.isEmpty()) {
            Text(
                "No alerts yet. Watch an app on a device to get notified when it's used.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        LazyColumn {
            // Rows are keyed by the numeric "id", so cards keep their identity across reloads.
            // LazyColumn needs these keys to be distinct within the list.
            items(list, key = { long(it, "id") }) { e -> AlertCard(e) }
            item { PlainHint(t("alerts.note")) }
        }
    }
}

/** An event timestamp in local date and time, e.g. "3 May, 14:05"; the raw text if it does not parse. */
fun localStamp(ts: String): String =
    try { DateTimeFormatter.ofPattern("d MMM, HH:mm").format(Instant.parse(ts).atZone(ZoneId.systemDefault())) } catch (_: Exception) { ts }

/** One alert row with a tone-coloured icon chip. */
@Composable
fun AlertCard(e: JsonObject) {
    val a = spruceAccents()
    // EYE uses the same green colours as OK and differs only in showing the visibility icon.
    val (bg, fg, glyph) = when (toneFor(str(e, "type"))) {
        AlertTone.OK -> Triple(a.leafSoft, a.leafInk, Icons.Outlined.Check)
        AlertTone.WARN -> Triple(a.ochreSoft, a.ochreInk, Icons.Outlined.WarningAmber)
        AlertTone.BAD -> Triple(a.coralSoft, a.coralInk, Icons.Outlined.Close)
        AlertTone.EYE -> Triple(a.leafSoft, a.leafInk, Icons.Outlined.Visibility)
    }
    ProtoCard(Modifier.padding(bottom = 10.dp), radius = 18) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = bg,
                modifier = Modifier.size(38.dp)
            ) {
                AlertIcon(glyph, fg)
            }
            Spacer(Modifier.size(13.dp))
            // The weight lets the text column take all the width left over after the 38dp chip and
            // the spacer.
            Column(Modifier.weight(1f)) {
                Text(describe(e), fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge)
                Text(localStamp(str(e, "ts")), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
