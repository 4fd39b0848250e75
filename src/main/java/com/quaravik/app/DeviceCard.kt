/*
 * Renders one device's JSON record as a tappable card and sends the approve or block change for
 * it. The card picks its destination route from the record, or from a non-empty memberPath, and
 * shrinks slightly while pressed. Its trailing control launches requestApproval or toggleBlock on
 * the caller's scope. Each of these sends a PATCH through Api.call and calls onChange only if the
 * request did not throw, so the caller reloads only after a change went through.
 */
package com.quaravik.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// One device as a pressable card with its icon, name, status and an approve or block control.
@Composable
fun DeviceCard(d: JsonObject, nav: NavHostController, scope: CoroutineScope, memberPath: String = "", onChange: () -> Unit) {
    // The derived state is computed once per composition and only feeds the StatusPill below.
    val st = deviceStateOf(d)
    val id = str(d, "id")
    // A non-empty memberPath is used as the route unchanged, bypassing the member and appliance
    // checks entirely.
    val dest = memberPath.ifEmpty {
        // Devices without a member, or marked as appliances, route to the household
        // device detail; member devices route to the device page.
        val mid = str(d, "member_id")
        if (mid.isEmpty() || bool(d, "is_appliance")) "housedevice/$id" else "device/$id"
    }
    // The same interaction source feeds both the clickable and the pressed-state collector, so the
    // scale reacts to this card's own presses; remember keeps it stable across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Animates between 1.0 and 0.97 rather than jumping; with indication set to null below, this
    // shrink is the only visual press feedback.
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, label = "press")
    val a = spruceAccents()
    // Fixed at false here, so blockFill always takes the light colour.
    val dark = false
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 11.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clickable(interactionSource = interaction, indication = null) { nav.navigate(dest) },
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(1.dp),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            AvatarTile(deviceVector(str(d, "display_icon")))
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) {
                // Falls back from hostname to ip, then to the literal "Device" when both are
                // empty.
                Text(str(d, "hostname").ifEmpty { str(d, "ip").ifEmpty { "Device" } },
                    fontSize = 16.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.16).sp,
                    maxLines = 1)
                Spacer(Modifier.height(6.dp))
                StatusPill(st)
            }
            Spacer(Modifier.width(8.dp))
            // The trailing slot holds either the approve button or the block control, never both,
            // depending on the approved flag.
            if (!bool(d, "approved")) {
                // One-tap approve for a device that is not approved yet.
                Surface(
                    modifier = Modifier.clickable { scope.launch { requestApproval(id, onChange) } },
                    shape = RoundedCornerShape(13.dp), color = a.leafSoft,
                ) { Box(Modifier.size(42.dp), contentAlignment = Alignment.Center) { Icon(Ic.Check, null, tint = a.leafInk) } }
            } else {
                // Read at composition time and passed to toggleBlock, which sends its inverse, so
                // the tap flips whatever state the card last showed.
                val blocked = bool(d, "is_blocked")
                // Block control; the glyph and its tint show the current blocked state.
                val blockFill = if (dark) Color(0xFF1B2822) else Color(0xFFFBFCFA)
                Surface(
                    modifier = Modifier.size(42.dp).clickable { scope.launch { toggleBlock(id, onChange, blocked) } },
                    shape = RoundedCornerShape(14.dp), color = blockFill,
                ) { Box(contentAlignment = Alignment.Center) {
                    // A blocked device shows the power glyph in the leaf tint to offer resuming;
                    // an unblocked one shows the block glyph in the danger tint.
                    Icon(if (blocked) Ic.Power else Ic.Block, null,
                        tint = if (blocked) a.leafInk else a.danger)
                } }
            }
        }
    }
}

// The companion app's download page on the paired host.
internal fun apkPageUrl(): String = "https://${Session.host}/kids"

// One-tap approve of a device card, then the list reloads; a failure changes nothing.
suspend fun requestApproval(id: String, onChange: () -> Unit) {
    try { approveDevice("/devices/$id") } catch (e: Exception) { return }
    onChange()
}

// Pauses a running device or resumes a paused one, then the list reloads.
suspend fun toggleBlock(id: String, onChange: () -> Unit, blocked: Boolean) {
    try { setDevicePaused("/devices/$id", blocked) } catch (e: Exception) { return }
    onChange()
}

/**
 * Sends only the approved field, set to true, in the PATCH body to the given path.
 */
suspend fun approveDevice(path: String) { Api.call("PATCH", path, mapOf("approved" to true)) }

/**
 * Sends the inverse of the current state: blocked true sends is_blocked false to resume, and
 * blocked false sends true to pause.
 */
suspend fun setDevicePaused(path: String, blocked: Boolean) { Api.call("PATCH", path, mapOf("is_blocked" to !blocked)) }
