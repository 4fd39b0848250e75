/*
 * Shows a device's DNS endpoints from its JSON record and lets the user copy them or revoke the
 * credential behind them. The DoH block is always shown, while the hostname block appears only
 * when dot_host is non-empty. Revoking goes through a local confirm flag. A coroutine in the
 * caller's scope then posts the revoke action and increments the caller's reload counter so the
 * parent refetches.
 */
package com.quaravik.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

// DoH URL and DoT hostname of a device, with copy buttons and a revoke action.
@Composable
fun DeviceDetailDnsSection(dev: JsonObject, scope: CoroutineScope, id: String, reload: MutableIntState) {
    val clipboard = LocalClipboardManager.current

    Text("DoH URL — browsers, Windows, iOS:", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(str(dev, "doh_url"), style = MaterialTheme.typography.bodySmall)
    // The copied text is read from the same key as the label above, so the clipboard gets exactly
    // what is shown.
    TextButton(onClick = { clipboard.setText(AnnotatedString(str(dev, "doh_url"))) }) { Text("Copy DoH URL") }

    // An empty dot_host hides the whole hostname block, including its label and copy button.
    if (str(dev, "dot_host").isNotEmpty()) {
        Text("Private DNS hostname — Android phones, Google TV:", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(str(dev, "dot_host"), style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { clipboard.setText(AnnotatedString(str(dev, "dot_host"))) }) { Text("Copy hostname") }
    }

    Text("Queries through either address are identified as THIS device, on any network.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

    // remember keeps the flag across recompositions, so the dialog stays open until a button or
    // dismissal clears it.
    var revokeConfirm by remember { mutableStateOf(false) }
    TextButton(onClick = { revokeConfirm = true }) { Text("Revoke DoH/DoT credential…", color = MaterialTheme.colorScheme.error) }
    if (revokeConfirm) {
        // Cancel and outside dismissal only clear the flag. Revoke also clears it before launching
        // the request, so the dialog closes without waiting for the network call.
        AlertDialog(
            onDismissRequest = { revokeConfirm = false },
            title = { Text("Revoke this device's DNS credential?") },
            text = { Text("The DoH URL and hostname stop working immediately. Other devices on the network are unaffected.") },
            confirmButton = { TextButton(onClick = {
                revokeConfirm = false
                scope.launch {
                    // A failed revoke shows a toast, and the section keeps showing the old
                    // addresses.
                    try {
                        // The device is selected by the path id, and the body carries only the
                        // action.
                        Api.call("POST", "/devices/${id}", buildJsonObject { put("action", jstr("revoke")) })
                        // This runs only if the call returned without throwing, and it is the sole
                        // signal telling the caller to reload.
                        reload.intValue++
                    } catch (e: Exception) {
                        Tx.toast("Failed: ${e.message}")
                    }
                }
            }) { Text("Revoke", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { revokeConfirm = false }) { Text("Cancel") } },
        )
    }
}
