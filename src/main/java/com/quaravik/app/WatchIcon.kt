/*
 * The watching flag chooses all three icon properties: the active-notifications icon in the
 * primary colour when true, and the empty one in the muted variant colour when false. The
 * description names the action a tap would take, not the current state.
 */
package com.quaravik.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Watch toggle icon: highlighted while the app is being watched.
@Composable
internal fun WatchIcon(watching: Boolean) {
    Icon(
        imageVector = if (watching) Icons.Outlined.NotificationsActive else Icons.Outlined.NotificationsNone,
        contentDescription = t(if (watching) "apps.watch.off" else "apps.watch.on"),
        tint = if (watching) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
