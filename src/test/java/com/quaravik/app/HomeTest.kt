package com.quaravik.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.quaravik.stub.obj
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : ServerTest() {
    /**
     * Scrolls before clicking, because rows further down a long screen cannot be clicked until
     * they are on screen.
     */
    private fun tap(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).performScrollTo().performClick()
    /**
     * Goes back through the activity's back dispatcher, the same path a system back press takes.
     */
    private fun back(app: ActivityScenario<MainActivity>) = app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * True as soon as at least one node shows the exact text. It does not wait.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Returns the last entry of a server list with the value in its JSON text form, so strings
     * come back quoted and booleans as true or false.
     */
    private fun stored(list: String, key: String) = synchronized(server) { server.list(list).lastOrNull()?.get(key)?.toString() }
    /**
     * Polls for up to ten seconds, because the app's write lands some time after the tap.
     */
    private fun waitStored(list: String, key: String, value: String) = rule.waitUntil(10_000) { stored(list, key) == value }

    @Test fun homeGreetsShowsTheFamilyAndOpensActivityAlertsAndConnection() {
        serve()
        server.list("members") += obj("id" to "1", "name" to "Sara", "icon" to "girl", "status" to "STUDY")
        server.list("members") += obj("id" to "2", "name" to "Omar", "icon" to "boy", "status" to "SLEEP", "is_blocked" to true)
        val app = launch()
        waitFor("Sara")
        // Status STUDY reads as "Study time". For Omar, is_blocked outranks his SLEEP status and
        // shows "Paused".
        rule.onNode(hasText("Sara") and hasText("Study time")).assertExists()
        rule.onNode(hasText("Omar") and hasText("Paused")).assertExists()
        // The greeting depends on the time of day, so any of the four is accepted.
        assertTrue(listOf("Good morning", "Good afternoon", "Good evening", "Still up").any(::shown))
        rule.onNodeWithText("Set up your family — assign each device to its owner").assertExists()
        tap("Activity"); waitFor("What the family did online."); back(app)
        tap("Alerts"); waitFor("The latest 80 events are shown here."); back(app)
        tap("Connection"); waitFor("The service that keeps the whole family covered."); back(app)
        waitFor("Sara"); tap("Sara"); waitFor("Safety")   // home loads again on the way back
    }

    @Test fun homeLoadFailureShowsRetryAndRetryLoadsAgain() {
        serve()
        server.list("members") += obj("id" to "1", "name" to "Sara")
        val real = server.web.dispatcher
        // Every request, whatever its path, gets the 503 with an error body, so the first home
        // load fails and shows the server's message.
        server.web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503)
                .setBody("""{"error":{"code":"HG-5030","message":"Server busy"}}""")
        }
        launch()
        waitFor("Server busy")
        // The real dispatcher is restored before Retry so that the second load succeeds.
        server.web.dispatcher = real
        rule.onNodeWithText("Retry").performClick()
        waitFor("Sara")
    }

    @Test fun settingsRowsOpenTheirScreensLanguageSwitchesAndSignOutEndsTheSession() {
        val app = launch()
        val lead0 = "Set up the rules once, apply them to anyone."
        rule.onNodeWithText("Settings").performClick(); waitFor(lead0)
        // Each settings row is paired with a line that only its own screen shows. After each one,
        // back must return to settings.
        for ((row, lead) in listOf("Prayer times" to "Pause the internet for the family at prayer times.",
            "Notifications" to "What should reach your phone even when the app is closed.",
            "Connection" to "The service that keeps the whole family covered.",
            "Router setup" to "Router internet setup",
            "Advanced rules" to "Only for house devices and guests. Each child's rules are on their own page.",
            "Every device at home, and who it belongs to" to "TVs and shared devices, plus anything not yet assigned.",
            "Co-parents" to "Give a trusted adult limited control from their own phone.", "Advanced" to "DDNS")) {
            tap(row); waitFor(lead); back(app); waitFor(lead0)
        }
        // The language row switches Session.lang to "ar" and the settings lead to Arabic. The
        // row's own label changes as well, and the next tap finds it by that new label.
        tap("Language — English"); waitFor("اضبط القواعد مرة واحدة، وطبّقها على أي فرد.")
        assertEquals("ar", Session.lang)
        tap("اللغة — العربية"); waitFor(lead0)
        assertEquals("en", Session.lang)
        val refresh = Session.refresh
        tap("Sign out")
        waitFor("Sign in to", substring = true)
        assertEquals("", Session.access)
        // Sign-out revokes the refresh token on the server, not only in Session.
        assertFalse(refresh in server.refreshTokens)
    }

    @Test fun connectionStatusShowsResolverUptimeCacheAndDdns() {
        serve()
        // One status entry with two DDNS hosts: the first is verified and has a resolved IP, the
        // second is mismatched and has none.
        server.list("network_status") += obj("local_resolver_ok" to true, "uptime_seconds" to 7384, "cache" to obj("entries" to 512),
            "ddns" to listOf(obj("hostname" to "home.example.net", "last_resolved_ip" to "203.0.113.7", "state" to "VERIFIED"),
                obj("hostname" to "cabin.example.net", "state" to "MISMATCH")))
        launch(route = "status")
        waitFor("Everything's healthy")
        // 7384 seconds is 2 hours plus 184 seconds, shown as 2h 3m with the remaining 4 seconds
        // dropped. The 512 comes from cache.entries.
        rule.onNodeWithText("512 cached · 2h 3m uptime").assertExists()
        // A VERIFIED host reads "Healthy", and a host without last_resolved_ip reads "resolved —".
        for (s in listOf("home.example.net", "resolved 203.0.113.7", "Healthy", "cabin.example.net", "resolved —", "localhost"))
            rule.onNodeWithText(s).assertExists()
    }

    @Test fun insightsShowTheDayAndTheWeekChipReloads() {
        serve()
        val app = obj("app" to "com.video", "label" to "VideoApp", "count" to 40, "blocked" to 5)
        // Day statistics: 24 hours in which hour h has h allowed and 1 blocked, one top app, and
        // two members. The second member has no icon and no activity.
        server.list("stats") += obj("hours" to 24, "hourly" to (0..23).map { obj("hour" to it, "allowed" to it, "blocked" to 1) },
            "top_apps" to listOf(app), "members" to listOf(
                obj("member_id" to "1", "name" to "Sara", "icon" to "girl", "queries" to 50, "minutes_today" to 95, "blocked" to 3, "top_apps" to listOf(app)),
                obj("member_id" to "2", "name" to "Idle", "queries" to 0, "minutes_today" to 0)))
        // A second statistics entry covering 168 hours (7 × 24) with only a device in it, used
        // once the week chip is picked.
        server.list("stats") += obj("hours" to 168, "members" to emptyList<Any>(), "devices" to listOf(
            obj("device_id" to "d1", "name" to "Living room TV", "icon" to "tv", "queries" to 300, "blocked" to 12)))
        launch(route = "insights")
        waitFor("👧  Sara")
        // Sara's 95 minutes today are shown as 1h 35m, next to her 3 blocked.
        rule.onNodeWithText("1h 35m · 3 blocked").assertExists()
        // VideoApp appears once in the family's top apps and once in Sara's.
        assertEquals(2, rule.onAllNodesWithText("VideoApp").fetchSemanticsNodes().size)
        // The idle member must not be listed under the fallback icon.
        assertFalse(shown("❔  Idle"))
        // A tap on the chart's last hour shows its counts; the week's answer has no hours, so none show then.
        rule.onNodeWithText("11p").performScrollTo()
        val hours = rule.onNodeWithText("11p").fetchSemanticsNode().boundsInRoot
        // Clicks 20 pixels above the last hour's label and just inside its right edge, which lands
        // on the 23:00 bar. Hour 23 was seeded with 23 allowed and 1 blocked.
        rule.onRoot().performTouchInput { click(Offset(hours.right - 1f, hours.top - 20f)) }
        waitFor("23:00 — 23 allowed, 1 blocked")
        tap("Last 7 days")
        waitFor("📺  Living room TV")
        // The hour readout disappears once the week's data replaces the day's, because the week
        // has no hourly list.
        assertFalse(shown("23:00 — 23 allowed, 1 blocked"))
        rule.onNodeWithText("300 queries · 12 blocked").assertExists()
        // The week has no members, so Sara is no longer shown.
        assertFalse(shown("👧  Sara"))
    }

    @Test fun alertsDescribeEachEventByTypeAndDetail() {
        serve()
        // An installed-app event carries its names inside the detail JSON string. The screen
        // parses that string into "Sara installed ChatApp".
        server.list("events") += obj("id" to 1, "type" to "app.installed", "ts" to "2024-05-03T12:00:00Z",
            "device_name" to "Tab", "detail" to """{"app_label":"ChatApp","member_name":"Sara"}""")
        // With auto_killed true, the offline message adds that the device's internet stays paused.
        server.list("events") += obj("id" to 2, "type" to "child.agent_offline", "device_name" to "Omar-phone", "detail" to """{"auto_killed":true}""")
        // A type with no description of its own is shown as the raw type string.
        server.list("events") += obj("id" to 3, "type" to "router.rebooted")
        launch(route = "alerts")
        waitFor("Sara installed ChatApp")
        rule.onNodeWithText("Family Guard on Omar-phone stopped responding. Its internet is paused until it's back").assertExists()
        rule.onNodeWithText("router.rebooted").assertExists()
        // The timestamp is rendered as a day and month inside a longer label, hence the substring
        // match.
        rule.onNodeWithText("3 May", substring = true).assertExists()
    }

    @Test fun notificationToggleSendsTheWholeMapAndShowsTheStoredValue() {
        serve()
        server.list("push_prefs") += obj("sleep_violation" to true, "tamper" to false)
        launch(route = "notifysettings")
        waitFor("Sleep time broken")
        rule.onNodeWithText("Push is not configured", substring = true).assertExists()
        val switches = rule.onAllNodes(isToggleable())
        // Switch 0 reflects sleep_violation true. Switch 3 reflects tamper false and is the toggle
        // the test flips.
        switches[0].assertIsOn(); switches[3].assertIsOff()
        tap("Family Guard tampering")
        waitStored("push_prefs", "tamper", "true")
        // The stored object holds both keys, so the app sent the whole map with sleep_violation
        // unchanged, not only the flipped key.
        assertEquals(obj("sleep_violation" to true, "tamper" to true), server.list("push_prefs").single())
        // The switch turns on only after the saved value is shown back, hence the polling.
        rule.waitUntil(5_000) { runCatching { switches[3].assertIsOn() }.isSuccess }
    }

    @Test fun prayerChangesArePutAndShownBack() {
        serve()
        // Seeded with two prayers, a 20-minute pause, a lead of 5 minutes and two targets, so
        // later checks can show which fields the app's changes kept.
        server.list("prayer") += obj("enabled" to false, "latitude" to 21.4225, "longitude" to 39.8262, "method" to "MWL",
            "mode" to "FULL", "duration_minutes" to 20, "prayers" to listOf("fajr", "isha"), "lead_minutes" to 5,
            "targets" to listOf(obj("target_type" to "MEMBER", "target_id" to "1"), obj("target_type" to "DEVICE", "target_id" to "d9")),
            "today" to obj("fajr" to "04:12", "isha" to "19:45"))
        launch(route = "prayer")
        waitFor("04:12")
        // Each change is a PUT and a reload; the next waits for both, as a new reload cancels one in flight.
        fun change(vararg taps: String) {
            // The request count before the taps is the baseline that the wait below measures
            // against.
            val n = server.web.requestCount
            taps.forEach { tap(it) }
            rule.waitUntil(10_000) { server.web.requestCount >= n + 2 }
            // A short pause after both requests lets the reload's result be applied before the
            // next taps.
            Thread.sleep(200)
        }
        change("Enable prayer pause")
        change("Asr")
        // Each pair taps the current value first and then the new one. Only the new value should
        // be stored.
        change("20 min", "30 min")
        change("Everything", "Entertainment only")
        rule.onNodeWithText("Latitude").performTextReplacement("24.7136")
        rule.onNodeWithText("Longitude").performTextReplacement("46.6753")
        // Latitude and longitude are typed first and then sent together by Save.
        change("Save")
        change("Muslim World League", "ISNA")
        // The single stored object reflects every change, while lead_minutes and targets are left
        // as seeded, so each PUT carries the full settings.
        val p = server.list("prayer").single()
        // String values compare together with their JSON quotes. Asr is appended after the seeded
        // fajr and isha.
        assertEquals(listOf("true", """["fajr","isha","asr"]""", "30", "\"ENTERTAINMENT\"", "24.7136", "\"ISNA\""),
            listOf("enabled", "prayers", "duration_minutes", "mode", "latitude", "method").map { p[it].toString() })
        assertEquals("46.6753", p["longitude"].toString())
        assertEquals("5", p["lead_minutes"].toString())
        assertEquals(listOf("MEMBER" to "1", "DEVICE" to "d9"), (p["targets"] as List<*>).map {
            (it as JsonObject).let { t -> (t["target_type"] as JsonPrimitive).content to (t["target_id"] as JsonPrimitive).content } })
        // One MEMBER target and one DEVICE target give "1 Family · 1 Devices".
        rule.onNodeWithText("1 Family · 1 Devices").assertExists()
        rule.onNodeWithText("ISNA").assertExists()
        rule.onAllNodes(isToggleable())[0].assertIsOn()
    }

    @Test fun routerSetupGeneratesCredentialsAndAddsRoutersUpToTheLimit() {
        serve()
        // A limit of two routers with one network already stored gives "1 of 2".
        server.list("family_plan") += obj("is_admin" to false, "cpe_limit" to 2)
        server.list("networks") += obj("id" to "n1", "name" to "Main house")
        launch(route = "routersetup")
        waitFor("Main house")
        rule.onNodeWithText("Routers used: 1 of 2").assertExists()
        tap("Generate router credentials")
        waitFor("Router credentials")
        assertEquals(2, rule.onAllNodesWithText("home-n1").fetchSemanticsNodes().size)
        tap("Add another home/router")
        waitFor("Routers used: 2 of 2")
        // The new network is stored as Home 2. The quotes come from the JSON text form of a
        // string.
        assertEquals("\"Home 2\"", server.list("networks").last()["name"].toString())
        rule.onNodeWithText("You've reached your router limit", substring = true).assertExists()
        // At the limit, the limit notice shows and the add button does not.
        assertFalse(shown("Add another home/router"))
    }

    @Test fun advancedRulesCountPlansSchedulesPacksAndGroups() {
        serve()
        // Two plans, one schedule, one pack and three groups give the counts checked beside each
        // row.
        repeat(2) { server.list("profiles") += obj("id" to "p$it", "name" to "Plan $it") }
        server.list("schedules") += obj("id" to "s1", "name" to "Bedtime")
        server.list("packages") += obj("id" to "k1", "name" to "School")
        repeat(3) { server.list("groups") += obj("id" to "g$it", "name" to "Group $it") }
        val app = launch(route = "advancedrules")
        waitFor("Access plans")
        // The counts can arrive after the row titles, so the test waits for one of them before
        // asserting the rest.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Study packs") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Access plans") and hasText("2")).assertExists()
        rule.onNode(hasText("Screen time") and hasText("1")).assertExists()
        rule.onNode(hasText("Groups") and hasText("3")).assertExists()
        for ((row, lead) in listOf("Access plans" to "A set of app rules you give to a person or device.",
            "Screen time" to "Windows that switch rules automatically by the clock.",
            "Study packs" to "During study time, only these apps work — you build the list.",
            "Groups" to "Bundle devices so one rule covers them all.")) {
            tap(row); waitFor(lead); back(app); waitFor("Access plans")
        }
    }
}
