/*
 * Decides what the whole app shows: a lock screen while the process-wide lock is on, otherwise a
 * navigation graph with a bottom bar and a pending deep link. The remember block sets
 * Lock.available and may clear Lock.locked before the locked check reads it, so those steps must
 * stay in that order. The start route is picked once from Session. The bottom bar follows the
 * pattern of the current route. A LaunchedEffect keyed on the pending route and the current route
 * holds the link until the user is signed in and past the auth screens, then reports it consumed.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

/**
 * route must equal one of the composable route strings in the graph below, or that tab's item is
 * never selected and the bar never shows on it; label is a key passed to t().
 */
private class Tab(val route: String, val label: String, val icon: ImageVector)

// The bottom bar: one tab a top-level route, shown only on those routes.
private val TABS = listOf(
    Tab("home", "nav.home", Icons.Outlined.Home),
    Tab("house", "nav.devices", Icons.Outlined.Devices),
    Tab("access", "nav.access", Icons.Outlined.Tune),
    Tab("screentime", "nav.screentime", Icons.Outlined.Schedule),
    Tab("settings", "nav.settings", Icons.Outlined.Settings),
)

/**
 * Compared with destination.route, which for a route with arguments is the pattern itself, so the
 * MFA entry is written with its placeholders exactly as registered in the graph.
 */
private val AUTH_ROUTES = setOf("setup", "login", "mfa/{token}/{type}", "password")

/** Lock gate, navigation graph, bottom bar and the deep link of MainActivity. */
@Composable
fun AppRoot(activity: FragmentActivity, pendingRoute: String?, onRouteConsumed: () -> Unit) {
    /**
     * Assigned on every recomposition, before the lock check and everything else in this function.
     */
    Tx.app = activity.applicationContext
    // The lock is decided once a process: it locks only a signed-in session on a device that can prompt.
    remember {
        Lock.available = Lock.canLock(activity)
        // Any one of the three being false unlocks; with all three true, Lock.locked keeps
        // whatever value it already had. Example: biometrics on and a device that can prompt, but
        // signed out, gives locked = false.
        if (!(Session.biometricEnabled && Session.loggedIn && Lock.available)) Lock.locked = false
        0
    }
    /**
     * The early return means the nav controller, the graph and the deep link effect are not
     * composed at all while locked.
     */
    if (Lock.locked) { LockGate(activity); return }

    val nav = rememberNavController()
    /**
     * Checked in order, so a missing server wins over everything: no server goes to setup even if
     * a session exists. A set server, a signed-in user and mustSetPassword go to password. Because
     * remember keeps the result, later Session changes do not move the start route.
     */
    val start = remember {
        when {
            Session.server.isEmpty() -> "setup"
            !Session.loggedIn -> "login"
            Session.mustSetPassword -> "password"
            else -> "home"
        }
    }
    /**
     * The route pattern of the top entry, e.g. member/{id} rather than member/7; null until the
     * graph has an entry.
     */
    val current = nav.currentBackStackEntryAsState().value?.destination?.route
    /**
     * The bar exists only when the current route is one of the five tab routes; any detail route
     * such as member/{id} hides it.
     */
    Scaffold(bottomBar = {
        if (TABS.any { it.route == current }) NavigationBar {
            // Each tap pops back to home and saves the stack of the tab being left.
            // launchSingleTop prevents a second copy of the same tab. restoreState brings back the
            // stack the tab had saved, if any.
            TABS.forEach { tab ->
                NavigationBarItem(
                    selected = current == tab.route,
                    onClick = {
                        nav.navigate(tab.route) { popUpTo("home") { saveState = true }; launchSingleTop = true; restoreState = true }
                    },
                    icon = { Icon(tab.icon, null) }, label = { Text(t(tab.label)) },
                )
            }
        }
    }) { pad ->
        NavHost(nav, startDestination = start, modifier = Modifier.padding(pad)) {
            // Each XRoute(nav) is called with nav, and its result is invoked with this composable
            // scope and the back stack entry.
            composable("setup") { SetupScreenRoute(nav)(this, it) }
            composable("login") { LoginScreenRoute(nav)(this, it) }
            composable("mfa/{token}/{type}") { MfaRoute(nav)(this, it) }
            composable("password") { PasswordScreen(nav) }
            composable("home") { HomeScreen(nav) }
            composable("settings") { SettingsHubScreen(nav) }
            composable("prayer") { PrayerRoute(nav)(this, it) }
            composable("notifysettings") { NotificationSettingsRoute(nav)(this, it) }
            composable("status") { StatusRoute(nav)(this, it) }
            composable("routersetup") { RouterSetupRoute(nav)(this, it) }
            composable("advancedrules") { AdvancedRulesRoute(nav)(this, it) }
            composable("alerts") { AlertsRoute(nav)(this, it) }
            composable("insights") { InsightsRoute(nav)(this, it) }
            // Shares ChildSitesRoute with the member sites route below; both register an {id}
            // argument.
            composable("housedevice/{id}/sites") { ChildSitesRoute(nav)(this, it) }
            composable("member/{id}") { MemberDetailRoute(nav)(this, it) }
            composable("member/{id}/apps") { MemberDetailIndexedRoute(nav)(this, it) }
            composable("member/{id}/usage") { MemberUsageRoute(nav)(this, it) }
            composable("member/{id}/sites") { ChildSitesRoute(nav)(this, it) }
            composable("setupphone/{mid}") { SetupPhoneRoute(nav)(this, it) }
            composable("setupphone/{mid}/{did}") { SetupPhoneWithDeviceRoute(nav)(this, it) }
            composable("wizard") { AssignDevicesWizardRoute(nav)(this, it) }
            composable("house") { HouseRoute(nav)(this, it) }
            // A missing id argument becomes an empty string rather than null.
            composable("housedevice/{id}") { HouseDeviceScreen(nav, it.arguments?.getString("id").orEmpty()) }
            composable("device/{id}") { DeviceDetailScreen(nav, it.arguments?.getString("id").orEmpty()) }
            composable("rules/{scope}/{id}") { RulesRoute(nav)(this, it) }
            // The access and screentime tab routes open the profile list and the schedule list.
            composable("access") { ProfilesRoute(nav)(this, it) }
            composable("profile/{id}") { ProfileDetailRoute(nav)(this, it) }
            composable("screentime") { SchedulesRoute(nav)(this, it) }
            composable("schedule/{id}") { ScheduleDetailRoute(nav)(this, it) }
            composable("packages") { PackagesRoute(nav)(this, it) }
            composable("package/{id}") { PackageDetailRoute(nav)(this, it) }
            composable("groups") { GroupsRoute(nav)(this, it) }
            composable("coadmins") { FamilyRoute(nav)(this, it) }
            composable("admin") { AdminRoute(nav)(this, it) }
        }
    }
    // The deep link waits for sign-in, then is applied once; an unknown route is dropped.
    LaunchedEffect(pendingRoute, current) {
        // With no pending link there is nothing to do and nothing is consumed.
        val r = pendingRoute ?: return@LaunchedEffect
        // Waiting leaves the link pending. Because the effect is keyed on current, it runs again
        // after each navigation, so a link that arrived during login is applied once the first
        // signed-in screen shows.
        if (current == null || current in AUTH_ROUTES || !Session.loggedIn) return@LaunchedEffect
        runCatching { nav.navigate(r) }
        // Called whether or not navigate succeeded, so a failing route is never retried.
        onRouteConsumed()
    }
}

/**
 * Asks for the lock prompt as soon as the gate appears, and again on each button press. failed
 * turns on the error line after onFail and is reset at the start of every attempt. onOk does
 * nothing here.
 */
@Composable
private fun LockGate(activity: FragmentActivity) {
    var failed by remember { mutableStateOf(false) }
    val title = t("lock.prompt.title")
    val sub = t("lock.prompt.subtitle")
    val ask = { failed = false; Lock.prompt(activity, title, sub, onOk = {}, onFail = { failed = true }) }
    LaunchedEffect(Unit) { ask() }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🛡️", fontSize = 44.sp)
        Text(t("lock.title"), style = MaterialTheme.typography.headlineSmall)
        Text(t("lock.subtitle"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (failed) Text(t("lock.failed"), color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(16.dp))
        Button(onClick = ask) { Text(t("lock.unlock")) }
    }
}
