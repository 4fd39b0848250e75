/*
 * Collects optional Wi-Fi details and posts them to the member's setup-phone endpoint, then
 * replaces the form with a QR code and setup steps built from the JSON reply. Remembered state
 * decides what renders: while result is null the form shows, and a successful call flips the
 * screen to the QR branch. The button starts the request in the composition's coroutine scope,
 * using busy to disable itself and errorText to show any exception message. Both back controls pop
 * the navigation stack.
 */
package com.quaravik.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * deviceId defaults to an empty string, and in that case no device_id field is sent in the request
 * body.
 */
@Composable
fun SetupPhoneScreen(nav: NavHostController, memberId: String, deviceId: String = "") {
    var ssid by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // Null shows the form and non-null shows the QR branch; nothing in this screen sets it back to
    // null.
    var result by remember { mutableStateOf<JsonObject?>(null) }
    var errorText by remember { mutableStateOf("") }
    // Set just before the request is launched and cleared after it ends, so the button can't start
    // a second request while one is running.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Vertical scrolling keeps the full-width square QR image and the steps below it reachable on
    // short screens.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
    ) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("common.back")) { nav.popBackStack() }
        Spacer(Modifier.height(8.dp))
        PageTitle(t("setup.title"))
        Lead(t("setup.lead"))
        Spacer(Modifier.height(14.dp))

        if (result == null) {
            SectionCard(t("setup.wifi")) {
                Text(t("setup.wifi.sub"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = ssid, onValueChange = { ssid = it }, label = { Text(t("setup.wifi.name")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = pass, onValueChange = { pass = it }, label = { Text(t("setup.wifi.password")) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Only the form branch shows the error; each tap clears it before the new request
            // starts.
            if (errorText.isNotEmpty()) {
                Text(errorText, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            Button(
                onClick = {
                    busy = true; errorText = ""
                    scope.launch {
                        // Any Exception ends up in errorText as its message, or "failed" when the
                        // message is null. busy is reset after the try/catch, so the button is
                        // re-enabled whether the call succeeds or fails.
                        try {
                            val body = buildJsonObject {
                                // device_id is added only when it is non-empty. The Wi-Fi pair is
                                // added only when the SSID is not blank; the SSID is trimmed ("
                                // Home " becomes "Home"), but the password is sent as typed, even
                                // if empty.
                                if (deviceId.isNotEmpty()) put("device_id", jstr(deviceId))
                                if (ssid.isNotBlank()) {
                                    put("wifi_ssid", jstr(ssid.trim()))
                                    put("wifi_password", jstr(pass))
                                }
                            }
                            // Assigning a non-null reply recomposes the screen into the QR branch.
                            result = Api.call("POST", "/members/$memberId/setup-phone", body)
                        } catch (e: Exception) { errorText = e.message ?: "failed" }
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text(t("setup.create")) }
        } else {
            // If qrBitmap returns null, the image is skipped and the expiry text and steps still
            // show.
            val qrBmp = qrBitmap(result!!.str("qr"), 1024)
            if (qrBmp != null) {
                Image(
                    bitmap = qrBmp, contentDescription = t("setup.title"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .padding(10.dp)
                )
            }
            Spacer(Modifier.height(6.dp))
            // Integer division truncates, so an expires_in of 299 shows 4 and 600 shows 10 in the
            // formatted string.
            Text(
                t("setup.valid").format(result!!.int("expires_in") / 60),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp
            )
            Spacer(Modifier.height(12.dp))
            SectionCard(t("setup.steps")) {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.WifiTethering, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    // Keys setup.step1 to setup.step5 are joined with newlines into one Text, so
                    // the single top-aligned icon sits beside the first step.
                    Text((1..5).map { t("setup.step$it") }.joinToString("\n"), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface)
                }
            }
            Text(t("setup.note"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
            TextButton(onClick = { nav.popBackStack() }, modifier = Modifier.fillMaxWidth()) { Text(t("common.back")) }
        }
        // This bottom gap follows both branches, so the last control never sits flush against the
        // end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}
