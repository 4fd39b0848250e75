/*
 * Builds a scrollable hub page of advanced rule settings: a back link, a title and lead text, then
 * four rows that each navigate to their own route and show a count badge. On first composition a
 * single effect loads the catalogs object and the package list, and stores them in two remembered
 * states. Each row's badge is derived from those states on every recomposition, with -1 meaning no
 * number is known yet. The small read and write helpers only get or set the value of the state
 * holder passed in.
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
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.serialization.json.JsonObject

/**
 * Reading a Compose state's value during composition subscribes the caller, so rows that read
 * these states recompose when the fetch writes new values.
 */
private fun readSystemSettings(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun readSystemStatus(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun readSystemFilter(state: MutableState<String>): String = state.value

private fun readSystemTab(state: MutableIntState): Int = state.intValue

private fun readSystemFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSystemFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSystemToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeSystemToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSystemQuery(state: MutableState<String>): String = state.value

private fun readSystemSearch(state: MutableState<String>): String = state.value

private fun readCats(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun readPackCount(state: MutableState<Int>): Int = state.value

private fun writeAdminTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeClientList(state: MutableState<List<JsonObject>>, value: List<JsonObject>) {
    state.value = value
}

/**
 * Returns the badge content instead of drawing it, so a row can always take a lambda. For n = 3 it
 * shows "3". For n = 0 it shows "0". For any negative n it returns an empty lambda that draws
 * nothing.
 */
private fun countLabel(n: Int): @Composable () -> Unit = if (n >= 0) {
    { Text(n.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold) }
} else {
    { }
}

private fun writePackCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun writeClientFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeClientTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeClientDetail(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = value
}

private fun writeClientSelection(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = value
}

@Composable
fun AdvancedRulesScreen(nav: NavHostController) {
    // Stays null until the catalogs request succeeds, and every badge derived from it falls back
    // to -1 in the meantime.
    val cats = remember { mutableStateOf<JsonObject?>(null) }
    // Starts at -1 so the packs badge stays empty until a real count, zero included, is stored.
    val packCount = remember { mutableStateOf(-1) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("settings.title")) { nav.popBackStack() }
        Spacer(Modifier.height(8.dp)); PageTitle(t("hub.rules.advanced")); Lead(t("advanced.rules.lead"))
        Spacer(Modifier.height(14.dp))
        // Keyed on Unit, the effect runs once while this screen stays in composition and is
        // cancelled when it leaves. The two requests run one after the other.
        LaunchedEffect(Unit) {
            // One-time fetch for the count badges; a failed request leaves the badge hidden.
            cats.value = runCatching { Api.catalogs(true) }.getOrNull()
            // The count is the length of the "packages" array in the response. An exception from
            // the call or from the lookup stores -1.
            writePackCount(packCount, runCatching { Api.call("GET", "/packages").arr("packages").size }.getOrDefault(-1))
        }
        // The profiles count comes from the catalogs object. It is -1 while cats is null, so the
        // badge stays hidden.
        HubRow(Icons.Outlined.Tune, t("access.title"), t("hub.access.sub"), countLabel(readCats(cats)?.arr("profiles")?.size ?: -1)) { nav.navigate("access") }
        HubRow(Icons.Outlined.Schedule, t("screentime.title"), t("hub.screentime.sub"), countLabel(readCats(cats)?.arr("schedules")?.size ?: -1)) { nav.navigate("screentime") }
        // Unlike the other rows, this badge reads the separate package count rather than the
        // catalogs object.
        HubRow(Icons.Outlined.School, t("packs.title"), t("hub.packs.sub"), countLabel(readPackCount(packCount))) { nav.navigate("packages") }
        // The groups badge follows the same rule as the profiles and schedules rows: an array size
        // from cats once loaded, otherwise -1.
        HubRow(Icons.Outlined.Groups, t("groups.title"), t("hub.groups.sub"), countLabel(readCats(cats)?.arr("groups")?.size ?: -1)) { nav.navigate("groups") }
        Spacer(Modifier.height(24.dp))
    }
}
