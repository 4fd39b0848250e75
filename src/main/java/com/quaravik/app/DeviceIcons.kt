/*
 * Turns string kind keys and DeviceState values into display glyphs: an emoji table and a Material
 * Outlined vector lookup for device or person kinds, a check for person kinds, and one status
 * vector per state. Kind keys are plain strings, so an unmatched key gets DeviceUnknown from
 * deviceVector and null from a lookup in the emoji map. "person" counts as a person kind and draws
 * the Face vector, but it has no entry in the emoji map.
 */
package com.quaravik.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DeviceUnknown
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Speaker
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Tablet
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material.icons.outlined.Work
import androidx.compose.ui.graphics.vector.ImageVector

// Emoji shown for each device icon key.
val deviceIconEmoji: Map<String, String> = mapOf(
    "phone" to "📱", "tablet" to "📱", "laptop" to "💻", "desktop" to "🖥️",
    "tv" to "📺", "console" to "🎮", "camera" to "📷", "speaker" to "🔊",
    "sensor" to "🌡️", "printer" to "🖨️", "home" to "🏠", "work" to "💼",
    "boy" to "👦", "girl" to "👧", "man" to "👨", "woman" to "👩",
    "generic" to "❔",
)

// Device-type icon: a Material Outlined vector for a kind key.
fun deviceVector(key: String): ImageVector =
    when (key) {
        "laptop"  -> Icons.Outlined.Laptop
        "desktop" -> Icons.Outlined.Computer
        "phone"   -> Icons.Outlined.Smartphone
        // People kinds share one face; an unknown key falls back to the
        // unknown-device glyph.
        "boy", "girl", "man", "woman", "person" -> Icons.Outlined.Face
        "tablet"  -> Icons.Outlined.Tablet
        "console" -> Icons.Outlined.SportsEsports
        "tv"      -> Icons.Outlined.Tv
        "speaker" -> Icons.Outlined.Speaker
        "camera"  -> Icons.Outlined.PhotoCamera
        "printer" -> Icons.Outlined.Print
        "sensor"  -> Icons.Outlined.Sensors
        "home"    -> Icons.Outlined.Home
        "work"    -> Icons.Outlined.Work
        else      -> Icons.Outlined.DeviceUnknown
    }

// Kinds that represent a person, as opposed to a device.
fun isPersonIcon(key: String): Boolean =
    key in setOf("boy", "girl", "man", "woman", "person")

// Monochrome status vector, tinted by the caller.
fun statusVector(s: DeviceState): ImageVector = when (s) {
    // The when has no else branch, so it must cover every DeviceState, and a newly added state
    // will not compile until it is mapped here. ALLOWED and TRUSTED share one glyph, so only the
    // caller's tint or label can tell them apart.
    DeviceState.ALLOWED, DeviceState.TRUSTED -> Icons.Outlined.CheckCircle
    DeviceState.FULL -> Icons.Outlined.LockOpen
    // PAUSED and LIMITED draw the same pause icon.
    DeviceState.PAUSED, DeviceState.LIMITED -> Icons.Outlined.PauseCircle
    DeviceState.STUDY -> Icons.Outlined.School
    // SLEEPING and PRAYER both show the bedtime glyph.
    DeviceState.SLEEPING, DeviceState.PRAYER -> Icons.Outlined.Bedtime
    DeviceState.BLOCKED -> Icons.Outlined.Block
    DeviceState.NEW -> Icons.Outlined.NewReleases
    DeviceState.QUARANTINED -> Icons.Outlined.Warning
}
