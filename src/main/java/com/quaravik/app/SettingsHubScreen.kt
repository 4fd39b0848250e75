/*
 * Builds a scrollable settings hub from HubRow entries under two section labels. Household rows
 * navigate the NavHostController to fixed route strings. App rows change state in place: a
 * biometric switch mirrored into Session and a language toggle through LangState. An admin row
 * appears only for one role. Sign-out runs logOutAndShowLogin in a coroutine.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════
//  SETTINGS HUB
// ═══════════════════════════════════════════════════════

@Composable
fun SettingsHubScreen(controller: NavHostController, modifier: Modifier = Modifier) {
    // verticalScroll comes before padding, so the 20dp horizontal inset applies to the scrolled
    // content rather than shrinking the scroll container.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        PageTitle(t("settings.title"))
        Lead(t("settings.lead"))

        Spacer(Modifier.height(20.dp))
        SecLabel(t("hub.household"))
        Spacer(Modifier.height(10.dp))
        HubRow(Icons.Outlined.Devices, t("hub.devices"), t("hub.devices.sub")) { controller.navigate("house") }
        HubRow(Icons.Outlined.People, t("coadmins.title"), t("hub.coadmins.sub")) { controller.navigate("coadmins") }
        HubRow(Icons.Outlined.Schedule, t("prayer.title"), t("prayer.hub.sub")) { controller.navigate("prayer") }
        HubRow(Icons.Outlined.Notifications, t("notify.title"), t("notify.hub.sub")) { controller.navigate("notifysettings") }
        // Only this row passes a trailing slot explicitly: a chevron tinted HgInk3 with no content
        // description.
        HubRow(Icons.Outlined.Wifi, t("connection.title"), t("hub.connection.sub"),
            trailing = { Icon(Icons.Outlined.ChevronRight, null, tint = HgInk3) }) { controller.navigate("status") }
        // Unlike its neighbours, this title and subtitle are literal strings rather than keys
        // passed to t.
        HubRow(Icons.Outlined.Router, "Router setup", "Keep your home online through IP changes") { controller.navigate("routersetup") }
        HubRow(Icons.Outlined.Tune, t("hub.rules.advanced"), t("hub.rules.advanced.sub")) { controller.navigate("advancedrules") }

        Spacer(Modifier.height(16.dp))
        SecLabel(t("hub.app"))
        Spacer(Modifier.height(10.dp))
        // The remembered value is seeded from Session once, when this composable enters
        // composition. The switch then writes both the local state, which drives recomposition,
        // and Session, which persists the choice. A change to Session made elsewhere is not picked
        // up while the screen stays composed.
        var biometric by remember { mutableStateOf(Session.biometricEnabled) }
        HubRow(Icons.Outlined.Lock, t("settings.biometric"), t("settings.biometric.sub"),
            trailing = { SpruceSwitch(checked = biometric, onChange = { biometric = it; Session.biometricEnabled = it }) })
        // The title joins the translated label and the current language's label. A tap maps AR to
        // EN and every other value to AR, so with EN selected one tap gives AR and a second gives
        // EN again.
        HubRow(Icons.Outlined.Language, t("settings.language") + " — " + LangState.current.label, t("settings.language.tap"), onClick = {
            LangState.set(if (LangState.current == Lang.AR) Lang.EN else Lang.AR)
        })
        // This is an exact, case-sensitive string match, so any other role string hides the admin
        // row.
        if (Session.role == "SUPER_ADMIN") {
            HubRow(Icons.Outlined.Settings, t("hub.advanced"), t("hub.advanced.sub")) { controller.navigate("admin") }
        }
        // The subtitle shows Session.server, so the user can see which server they are signing out
        // of.
        HubRow(Icons.Outlined.Logout, t("settings.signout"), Session.server) {
            // A new MainScope is created on each tap and nothing here cancels it, so the logout
            // keeps running after this screen leaves composition.
            val scope = kotlinx.coroutines.MainScope()
            scope.launch {
                // The server logout runs and the tokens are cleared before navigating to sign-in,
                // whose navigation clears the whole back stack.
                logOutAndShowLogin(controller)
            }
        }
        // Bottom spacing keeps the sign-out row clear of the screen edge when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}
