/*
 * Loads the user's networks and router limits, then shows one card per network, a credentials
 * card, an add-router card and static setup steps. The `reload` counter keys the loading effect,
 * so bumping it from the error retry or after adding a network re-runs both GET calls. Button
 * handlers launch coroutines in the composition's scope and write either a response or an error
 * message into remembered state, which recomposes the screen. Nothing below the header is drawn
 * until `networks` is non-null, and a load error replaces the whole screen.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// RouterSetupScreen: one card per home network with a button that POSTs
// /networks/{id}/ddns-key and reveals the router credentials, the
// CPE-limit-aware add-router card, and the setup how-to.
//
// The generated DDNS password is kept in local Compose state only.
@Composable
fun RouterSetupScreen(nav: NavHostController) {
    // A reload never sets this back to null, so the previous list stays on screen while a refresh
    // runs.
    var networks by remember { mutableStateOf<List<JsonObject>?>(null) }  // null = loading
    // Missing fields fall back to the defaults computed below, so the screen still renders if this
    // is absent.
    var limits by remember { mutableStateOf<JsonObject?>(null) }
    var loadError by remember { mutableStateOf("") }
    // Only ever incremented; its value matters only as the LaunchedEffect key, so any change
    // restarts the load.
    var reload by remember { mutableIntStateOf(0) }
    // A single value for the whole screen, so the credentials card shows whichever network's key
    // was generated last.
    var creds by remember { mutableStateOf<JsonObject?>(null) }
    var genErr by remember { mutableStateOf("") }
    var addMsg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // A change of key cancels a load still in flight and starts a new one.
    LaunchedEffect(reload) {
        try {
            // Cleared first so that a retry from the error box leaves the error screen once the
            // effect runs again.
            loadError = ""
            val res = Api.call("GET", "/networks?mine=1")
            // Networks are stored before the limits call, but if that second call throws, the
            // error is still shown because the error check comes first.
            networks = arr(res, "networks").map { asObj(it) }
            limits = Api.call("GET", "/family/limits")
        } catch (e: Exception) {
            loadError = e.message ?: "load failed"
        }
    }

    // The retry lambda only bumps `reload`; the effect itself clears the message.
    if (loadError.isNotEmpty()) { ErrorBox(loadError) { reload++ }; return }
    // The `return` inside `run` leaves the whole composable after showing the loading box.
    val nets = networks ?: run { LoadingBox(); return }
    val isAdmin = limits?.bool("is_admin") ?: false
    // With no limits data the limit defaults to 3 and usage to the network count, so 2 networks
    // give 2 of 3 and the add button shows, while 3 networks reach the limit.
    val cpeLimit = limits?.int("cpe_limit") ?: 3
    val cpeUsed = limits?.int("cpe_used") ?: nets.size
    // Admins are never treated as at the limit, whatever the counts say.
    val atLimit = !isAdmin && cpeUsed >= cpeLimit

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack("Settings") { nav.popBackStack() }
        Spacer(Modifier.height(8.dp))
        PageTitle("Router internet setup")
        Lead("Keep your home recognized when your internet provider changes your IP address, so filtering and profiles never drop out.")

        Spacer(Modifier.height(8.dp))
        SectionCard("Why this matters") {
            Text(
                "QuaraVik links your devices to your home using your router's internet address. " +
                    "Many providers change that address periodically. Without a small router setting, " +
                    "QuaraVik can mistake new traffic for a young-adult device and stop, so your " +
                    "parent's rules stop applying.",
            )
            Spacer(Modifier.height(6.dp))
            Text("With this setup, your router simply tells us when its address changes, and everything keeps working on its own.")
        }

        for (n in nets) {
            // Networks with an empty name get a generic card title.
            val name = n.str("name").ifEmpty { "Home network" }

            SectionCard(name) {
                Text(
                    "Generate the router credentials for this network, then enter them in your router's DDNS settings.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(10.dp))
                // The old error is cleared at click time, before the request starts, so a stale
                // message does not linger beside a new attempt.
                Button(onClick = {
                    genErr = ""
                    scope.launch {
                        try {
                            // The network's id is put into the path; a successful response
                            // replaces any credentials shown before.
                            creds = Api.call("POST", "/networks/${n.str("id")}/ddns-key")
                        } catch (e: Exception) { genErr = e.message ?: "failed" }
                    }
                }) { Text("Generate router credentials") }
            }
        }

        // Copied to a local so Kotlin can smart-cast it, which a delegated `var` does not allow.
        val c = creds
        if (c != null) {
            SectionCard("Router credentials") {
                // Fixed text, not taken from the response.
                CredField("Service / Provider", "Custom (dyndns2 compatible)")
                // Server and port from the response are joined with a colon into one copyable
                // value.
                CredField("Server address", "${c.str("server")}:${c.str("port")}")
                CredField("Update URL", c.str("update_url"))
                CredField("Hostname", c.str("label"))
                CredField("Username", c.str("username"))
                CredField("Password", c.str("password"))
                Text(
                    "⚠️ The password is shown once. Copy it before leaving this screen. Generating again replaces it.",
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (genErr.isNotEmpty()) {
            Text(genErr, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
        }

        SectionCard("Add another router") {
            Text(
                if (isAdmin) "Routers used: $cpeUsed" else "Routers used: $cpeUsed of $cpeLimit",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // At the limit the add button is replaced by a notice, so no create request can be
            // sent from here.
            if (atLimit) {
                Text(
                    "You've reached your router limit. Contact support to add more homes/routers to your plan.",
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Button(onClick = {
                    addMsg = ""
                    scope.launch {
                        try {
                            // The new name comes from the current usage count, so with 2 routers
                            // used the new network is named "Home 3".
                            Api.call("POST", "/networks", buildJsonObject { put("name", "Home ${cpeUsed + 1}") })
                            // Bumping `reload` refetches networks and limits, which updates the
                            // new card, the usage count and `atLimit`.
                            reload++
                        } catch (e: Exception) { addMsg = e.message ?: "failed" }
                    }
                }) { Text("Add another home/router") }
            }
            // Only failures set this message; success shows no text and relies on the refreshed
            // list.
            if (addMsg.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(addMsg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }

        SectionCard("How to set it up on your router") {
            Text("If your router has built-in Tailscale that you can sign in through a web browser, that's the easiest path (see your router's own documentation). For routers without a browser sign-in, you'll authorize over SSH instead:", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
            // Each number and its step are separate Text calls, so they stack as separate lines in
            // the Column.
            Text("1", fontWeight = FontWeight.SemiBold); Text("SSH into your router and log in with your router password.", style = MaterialTheme.typography.bodySmall)
            Text("2", fontWeight = FontWeight.SemiBold); Text("Follow the router's instructions to install/start Tailscale (for example, on OpenWrt: run \"opkg update\" and \"opkg install tailscale\").", style = MaterialTheme.typography.bodySmall)
            Text("3", fontWeight = FontWeight.SemiBold); Text("Run: tailscale up --authkey <your auth key> --ssh", style = MaterialTheme.typography.bodySmall)
            Text("4", fontWeight = FontWeight.SemiBold); Text("Once connected, QuaraVik keeps the router address in sync automatically. No router dashboard changes needed.", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
            Text("Not sure which side you're on? Start with the SSH steps above. They work on most routers.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Shows a label, its value and a Copy button that puts the value on the system clipboard as plain
 * text. It adds no layout of its own, so its pieces stack inside whatever column the caller
 * provides.
 */
@Composable
private fun CredField(label: String, value: String) {
    val clipboard = LocalClipboardManager.current
    Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(value, style = MaterialTheme.typography.bodyMedium)
    TextButton(onClick = { clipboard.setText(AnnotatedString(value)) }) { Text("Copy") }
    Spacer(Modifier.height(4.dp))
}
