/*
 * Defines two Compose screens driven by a NavHostController: an admin screen that switches its
 * content through a tab row, and a family screen that stacks a back link, title and lead text
 * above the clients list. Both screens go back by popping the navigation back stack. Their visible
 * text comes from keys passed to t.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Tab
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * Yönetici ekranı — DDNS / Logs / System sekmeleri; seçili sekmenin içeriği
 * başlık ve sekme satırının altında gösterilir.
 */
@Composable
fun AdminScreen(
    nav: NavHostController,
    modifier: Modifier = Modifier,
) {
    // Seçili sekme yeniden oluşturmalarda korunur.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Tab titles are fixed literals rather than keys passed to t, and their order must match the
    // when branches below: index 0 is DDNS, 1 is Logs, 2 is System.
    val tabs = listOf("DDNS", "Logs", "System")
    Column(
        modifier = modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(t("hub.advanced")) { nav.popBackStack() }
        // Clicking a tab stores its index in tab, which recomposes this row and the content below
        // it.
        ScrollableTabRow(selectedTabIndex = tab) {
            tabs.forEachIndexed { i, title ->
                Tab(
                    selected = tab == i,
                    onClick = { tab = i },
                    text = { Text(title) },
                )
            }
        }
        // The when has no else branch, so any index outside 0..2 shows nothing under the tabs. For
        // example, tab 1 shows LogsTab.
        when (tab) {
            0 -> DdnsTab()
            1 -> LogsTab()
            2 -> SystemTab()
        }
    }
}

/**
 * Aile (eş-admin) ekranı — başlık ve açıklamanın altında istemci listesini gösterir.
 */
@Composable
fun FamilyScreen(nav: NavHostController) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(16.dp))
            // The back link returns to the previous destination, not to a fixed route.
            EyebrowBack(t("settings.title")) { nav.popBackStack() }
            Spacer(Modifier.height(8.dp))
            PageTitle(t("coadmins.title"))
            Lead(t("coadmins.lead"))
            Spacer(Modifier.height(14.dp))
            // The clients list sits below the lead text, after a 14 dp gap, inside the 20 dp side
            // padding.
            ClientsTab()
        }
    }
}
