/*
 * Builds the sign-in flow as Compose screens: server setup, username and password login, a
 * second-factor step and a forced password change, all drawn inside one shared frame. Data moves
 * through navigation routes and the Session object: SetupScreen stores the server and goes to
 * "login", and LoginScreen either routes to "mfa/{token}/{type}" or stores the returned tokens, as
 * MfaScreen also does. storeTokens must run before afterLogin, because afterLogin chooses
 * "password" or "home" from the Session.mustSetPassword value that storeTokens has just written.
 * Each screen keeps its inputs, error text and busy flag in rememberSaveable state, so they
 * survive configuration changes.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Shared layout for every screen here: a scrollable, centred column with the language chip at the
 * top right, then the app heading and tagline, then the caller's subtitle, with the caller's
 * content placed last.
 */
@Composable
private fun AuthFrame(subtitle: String, body: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
    ) {
        // The full-width Row with End arrangement pushes the chip to the right edge. Without it,
        // the chip would sit in the middle of the centred column.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) { LanguageChip() }
        Text("🛡️", fontSize = 44.sp)
        Spacer(Modifier.height(6.dp))
        Text("QuaraVik", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(2.dp))
        Text(t("app.tagline"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(20.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(20.dp))
        body()
    }
}

/**
 * Collects the server address. On Connect it clears the API key and certificate pin and resets the
 * client, so nothing from an earlier server carries over. It then replaces the setup entry with
 * login, so Back does not return here.
 */
@Composable
fun SetupScreen(nav: NavHostController) {
    var server by rememberSaveable { mutableStateOf("server.example") }
    var error by rememberSaveable { mutableStateOf("") }
    AuthFrame("Connect to your server") {
        // Whitespace is trimmed on every keystroke, so the saved value never has leading or
        // trailing spaces, and the length check below counts only the remaining characters.
        OutlinedTextField(
            server, { server = it.trim() }, label = { Text(t("login.server")) },
            placeholder = { Text("server.example or 203.0.113.10") },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        Text("Standard HTTPS (443) is used unless you add :port", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (error.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(error, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(16.dp))
        // Only a length check guards the address: fewer than 4 characters shows the error and
        // stops. For example, "a.io" has 4 characters and passes.
        Button(onClick = {
            if (server.length < 4) { error = "Enter the server address"; return@Button }
            Session.server = server; Session.apiKey = ""; Session.certPin = ""; Api.resetClient(); error = ""
            nav.navigate("login") { popUpTo("setup") { inclusive = true } }
        }, modifier = Modifier.fillMaxWidth()) { Text("Connect") }
    }
}

/**
 * The fields start from EnrollmentHolder, so values left there by an enrollment step arrive
 * prefilled.
 */
@Composable
fun LoginScreen(nav: NavHostController) {
    var username by rememberSaveable { mutableStateOf(EnrollmentHolder.username) }
    var password by rememberSaveable { mutableStateOf(EnrollmentHolder.password) }
    var error by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AuthFrame("Sign in to ${Session.server}") {
        // A non-empty TOTP secret from enrollment is shown above the fields so the user can add it
        // to an authenticator before signing in.
        if (EnrollmentHolder.totpSecret.isNotEmpty()) {
            Text("Add this key to your authenticator app:\n${EnrollmentHolder.totpSecret}",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
            Spacer(Modifier.height(12.dp))
        }
        OutlinedTextField(username, { username = it }, label = { Text(t("login.username")) }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(password, { password = it }, label = { Text(t("login.password")) },
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        if (error.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(error, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(16.dp))
        // While busy is true, a spinner replaces the button until the request ends. The finally
        // block clears busy after both success and failure.
        if (busy) CircularProgressIndicator() else Button(onClick = {
            busy = true; error = ""
            scope.launch {
                try {
                    val r = Api.post("/api/v1/auth/login", mapOf("username" to username, "password" to password))
                    // An MFA_REQUIRED reply is not passed to storeTokens here. Instead, its login
                    // token and factor type travel as route arguments. EnrollmentHolder is cleared
                    // first, so the secret and prefilled values are gone if the user comes back to
                    // this screen.
                    if (str(r, "status") == "MFA_REQUIRED") {
                        EnrollmentHolder.clear()
                        nav.navigate("mfa/${str(r, "login_token")}/${str(r, "mfa_type")}")
                    } else { storeTokens(r); afterLogin(nav) }
                } catch (e: Exception) { error = e.message ?: "sign-in failed" } finally { busy = false }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Sign in") }
        // Change server drops the tokens and pops the whole back stack (popUpTo(0), inclusive), so
        // setup becomes the only entry.
        TextButton(onClick = { Session.clearTokens(); nav.navigate("setup") { popUpTo(0) { inclusive = true } } }) {
            Text("Change server")
        }
    }
}

/**
 * Copies the token fields into Session. api_key is written only when the reply holds a non-empty
 * value, so a reply without one keeps the key already stored.
 */
internal fun storeTokens(r: JsonObject) {
    Session.access = str(r, "access_token"); Session.refresh = str(r, "refresh_token")
    Session.role = str(r, "role"); Session.mustSetPassword = bool(r, "must_set_password")
    str(r, "api_key").takeIf { it.isNotEmpty() }?.let { Session.apiKey = it }
}

/**
 * Clears the whole back stack, so Back cannot return to any sign-in screen. It reads
 * mustSetPassword, so storeTokens must run first.
 */
internal fun afterLogin(nav: NavHostController) {
    nav.navigate(if (Session.mustSetPassword) "password" else "home") { popUpTo(0) { inclusive = true } }
}

/**
 * Handles the second factor in one of two modes chosen by mfaType. "PUSH" waits for approval on
 * another device, and any other value asks for a six-digit code.
 */
@Composable
fun MfaScreen(nav: NavHostController, loginToken: String, mfaType: String) {
    var code by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AuthFrame(if (mfaType == "PUSH") "Approve on your trusted device" else "Enter your authenticator code") {
        if (mfaType == "PUSH") {
            CircularProgressIndicator()
            // Keyed on loginToken, so polling starts once per token and is cancelled when this
            // content leaves composition.
            LaunchedEffect(loginToken) {
                // Poll until the push approval is no longer pending, then finish sign-in
                while (true) {
                    try {
                        val r = Api.post("/api/v1/auth/mfa/push-poll", mapOf("login_token" to loginToken))
                        // Any status other than "pending" ends the loop, and so does any
                        // exception. Verification runs afterwards in both cases and decides the
                        // outcome.
                        if (str(r, "status") != "pending") break
                    } catch (_: Exception) { break }
                }
                try {
                    // The push path verifies with an empty code. If this call throws, the
                    // enrollment data is cleared and the screen pops off the back stack.
                    val r = Api.post("/api/v1/auth/mfa/verify",
                        mapOf("login_token" to loginToken, "code" to "", "trust_device" to false, "device_name" to "QuaraVik app"))
                    EnrollmentHolder.clear(); storeTokens(r); afterLogin(nav)
                } catch (e: Exception) { EnrollmentHolder.clear(); nav.popBackStack() }
            }
        } else {
            // A change is accepted only if the text stays all digits and at most 6 long. Typing a
            // letter or a seventh digit leaves the field unchanged.
            OutlinedTextField(code, { if (it.length <= 6 && it.all(Char::isDigit)) code = it },
                label = { Text(t("mfa.code")) }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            if (error.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(error, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(16.dp))
            // The Verify button is enabled only when exactly 6 digits are present. The error text
            // and busy flag work as they do on the login screen.
            if (busy) CircularProgressIndicator()
            else Button(enabled = code.length == 6, onClick = {
                busy = true; error = ""
                scope.launch {
                    try {
                        val r = Api.post("/api/v1/auth/mfa/verify",
                            mapOf("login_token" to loginToken, "code" to code, "trust_device" to false, "device_name" to "QuaraVik app"))
                        EnrollmentHolder.clear(); storeTokens(r); afterLogin(nav)
                    } catch (e: Exception) { error = e.message ?: "invalid code" } finally { busy = false }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Verify") }
        }
    }
}

/**
 * Checks run on the device before any request. The length check comes first, then the match check,
 * and each stops with its own message. For example, "abc12345" typed twice passes both.
 */
@Composable
fun PasswordScreen(nav: NavHostController) {
    var newPassword by rememberSaveable { mutableStateOf("") }
    var repeatPassword by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AuthFrame("Set a new password") {
        OutlinedTextField(newPassword, { newPassword = it }, label = { Text(t("pw.new")) },
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(repeatPassword, { repeatPassword = it }, label = { Text(t("pw.repeat")) },
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        if (error.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(error, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(16.dp))
        if (busy) CircularProgressIndicator() else Button(onClick = {
            if (newPassword.length < 8) { error = "At least 8 characters"; return@Button }
            if (newPassword != repeatPassword) { error = "Passwords do not match"; return@Button }
            busy = true
            scope.launch {
                // On success it goes straight to home with the back stack cleared.
                // Session.mustSetPassword is not changed here.
                try { Api.post("/api/v1/auth/change-password", mapOf("new_password" to newPassword)); nav.navigate("home") { popUpTo(0) { inclusive = true } } }
                catch (e: Exception) { error = e.message ?: "failed" } finally { busy = false }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Save") }
    }
}
