/*
 * Builds two Compose elements: a centered placeholder for an empty device list and a styled
 * uppercase section label. EmptyDevices chooses its title from the filter text and passes the
 * button tap to the caller.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The title depends only on whether filter is empty: "" gives "No devices yet", while any other
 * text, even a single space, gives "Nothing here". The body text and button stay the same either
 * way.
 */
@Composable
internal fun EmptyDevices(filter: String, onAction: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Icon(deviceVector("generic"), contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(12.dp))
        Text(if (filter.isEmpty()) "No devices yet" else "Nothing here", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text("Add a device to give it its own rules and secure address.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        // The button does no work itself; it calls onAction, so the caller decides what adding a
        // device does.
        Button(onClick = onAction) { Text("Add a device") }
    }
}

/** Small all-caps section header. */
@Composable
internal fun FamSection(text: String) {
    // Locale.ROOT makes the uppercasing ignore the device locale, so under a Turkish locale "i"
    // still becomes "I", not "İ".
    Text(
        text.uppercase(Locale.ROOT),
        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
    )
}
