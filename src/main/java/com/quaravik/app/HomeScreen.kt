/*
 * Loads the member list from /members and builds the home tab around it. One retry counter drives
 * the load. It is bumped by the error box and by a successful save in the add-member dialog, and
 * each bump relaunches the effect. While the list is null the page is drawn without member rows,
 * and an error replaces the whole page. Taps only navigate, except the add button, which opens the
 * dialog over the page.
 */
package com.quaravik.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.time.LocalTime
import kotlinx.serialization.json.JsonObject

// The home tab: a greeting by the hour, the family with each member's status, and the ways to
// activity, alerts and the connection; the assign wizard is offered until it has been seen.
@Composable
fun HomeScreen(nav: NavHostController, modifier: Modifier = Modifier) {
    var members by remember { mutableStateOf<List<JsonObject>?>(null) }
    var error by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    var adding by remember { mutableStateOf(false) }
    LaunchedEffect(retry) {
        // error is cleared before the call, and members keeps its old list until the new one
        // arrives.
        try { error = ""; members = arr(Api.call("GET", "/members"), "members").map { asObj(it) } }
        catch (e: Exception) { error = e.message ?: "load failed" }
    }
    if (error.isNotEmpty()) return ErrorBox(error) { retry++ }
    // Read from the device clock at composition: hours 5–11, 12–16 and 17–21 give the first three
    // greetings and the rest (22–4) give night, so 04:30 still says night.
    val greeting = when (LocalTime.now().hour) {
        in 5..11 -> "home.greeting.morning"
        in 12..16 -> "home.greeting.afternoon"
        in 17..21 -> "home.greeting.evening"
        else -> "home.greeting.night"
    }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        PageTitle(t(greeting))
        // Read from Session at composition; the banner goes away once the flag is true and this
        // screen recomposes.
        if (!Session.memberWizardSeen) {
            Spacer(Modifier.height(12.dp))
            Box(Modifier.clickable { nav.navigate("wizard") }) { Callout(t("members.wizard.banner")) }
        }
        Spacer(Modifier.height(16.dp))
        SecLabel(t("home.section.family"))
        Spacer(Modifier.height(10.dp))
        // The page stands while the family loads; it has no rows until then.
        if (members?.isEmpty() == true) Empty(t("members.empty"))
        // members is null while loading, so no rows and no empty message appear until the list
        // arrives.
        members.orEmpty().forEach { m ->
            ProtoRow(deviceVector(str(m, "icon")), str(m, "name"), trailing = { StatusPill(memberStateOf(m)) }) {
                // The raw id fills the member/{id} route.
                nav.navigate("member/${str(m, "id")}")
            }
        }
        TextButton(onClick = { adding = true }) { Text(t("members.add")) }
        Spacer(Modifier.height(16.dp))
        HubRow(Icons.Outlined.Insights, t("home.activity"), t("home.seeinsights")) { nav.navigate("insights") }
        HubRow(Icons.Outlined.NotificationsActive, t("home.alerts"), t("hub.alerts.sub")) { nav.navigate("alerts") }
        HubRow(Icons.Outlined.Wifi, t("home.connection"), t("hub.connection.sub")) { nav.navigate("status") }
        Spacer(Modifier.height(24.dp))
    }
    // The first lambda closes the dialog and bumps retry so the new member is fetched; the last
    // one only closes it.
    if (adding) MemberEditDialog(null, { adding = false; retry++ }) { adding = false }
}
