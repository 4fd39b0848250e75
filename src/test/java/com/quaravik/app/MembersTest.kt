package com.quaravik.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.quaravik.stub.obj
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembersTest : ServerTest() {
    @Before fun start() { serve() }
    /**
     * Appends one record built from the pairs to the named list. Every test seeds before `launch`,
     * so the screens find the records on their first load.
     */
    private fun seed(list: String, vararg f: Pair<String, Any?>) { server.list(list) += obj(*f) }
    /**
     * The member m1 that most tests start from: not trusted, not blocked and with an empty status,
     * so a test can assert each of these flipping.
     */
    private fun sara() = seed("members", "id" to "m1", "name" to "Sara", "icon" to "girl", "trusted" to false, "is_blocked" to false, "status" to "")
    /**
     * Returns the record whose id matches. `first` throws when none does, which fails the test at
     * once rather than waiting.
     */
    private fun rec(list: String, id: String): JsonObject = synchronized(server) { server.list(list).first { it.str("id") == id } }
    /** Waits until the stand-in's state meets [ok]. */
    private fun until(ok: () -> Boolean) = rule.waitUntil(10_000) { synchronized(server) { ok() } }
    /**
     * Clicks the i-th node showing the text (`sub` allows a substring match). `performScrollTo`
     * throws for a node outside any scrollable container, so its failure is ignored and the click
     * still happens. The index `i` picks among repeated labels, such as one per app row.
     */
    private fun tap(text: String, i: Int = 0, sub: Boolean = false) =
        rule.onAllNodesWithText(text, sub)[i].also { n -> runCatching { n.performScrollTo() } }.performClick()
    /**
     * Matches the label only inside a dialog, so text with the same words on the screen behind is
     * not picked.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()))
    /** Waits for [text] on the screen itself, once no dialog holds it. */
    private fun shown(text: String, sub: Boolean = false) = rule.waitUntil(10_000) {
        // Both conditions must hold: the text shows outside a dialog and no dialog is left. This
        // proves OK closed the dialog. A plain `waitFor` would already match the name typed into
        // the field.
        rule.onAllNodes(hasText(text, sub) and !hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() &&
            rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()
    }

    @Test fun editMemberNameAvatarAndBirthYear() {
        sara()
        launch(route = "member/m1")
        waitFor("Sara"); tap("Edit")
        field("Name").performTextReplacement("Sara Lee")
        tap("Avatar"); tap("👩 woman")
        field("Birth year (optional)").performTextInput("2012")
        tap("OK"); shown("Sara Lee")
        // The avatar is stored by its key, so the 👩 woman choice reads back as icon "woman", and
        // the typed year reads back as the number 2012.
        rec("members", "m1").let { assertEquals("woman", it.str("icon")); assertEquals(2012, it.int("birth_year")) }
        // Reopening Edit must show the saved avatar and year again, not empty fields.
        tap("Edit"); waitFor("👩 woman"); waitFor("2012")
    }

    @Test fun editRefusedByServerShowsItsMessage() {
        sara()
        launch(route = "member/m1")
        waitFor("Sara"); tap("Edit")
        synchronized(server) { server.list("members").clear() }   // another parent removed her meanwhile
        field("Name").performTextReplacement("Sara Lee"); tap("OK")
        waitFor("No such member")
        // The Name field is still displayed next to the refusal text, so a failed save keeps the
        // dialog open with its input.
        field("Name").assertIsDisplayed()
    }

    @Test fun addMemberFromHomeAndFromWizard() {
        launch()
        waitFor("Add family member"); tap("Add family member")
        field("Name").performTextInput("Omar")
        tap("OK"); shown("Omar")
        // The home banner opens the set-up wizard, whose Add member button opens the same member
        // dialog.
        tap("Set up your family — assign each device to its owner"); waitFor("Add member")
        tap("Add member"); field("Name").performTextInput("Lina")
        tap("Avatar"); tap("👧 girl"); tap("OK")
        // The wizard joins each member's avatar emoji and name with commas, so one substring match
        // checks both members and their order.
        shown("👦 Omar, 👧 Lina", sub = true)
        // Omar was added without picking an avatar, yet is expected as "boy". A member saved with
        // no avatar choice therefore ends up with icon "boy".
        assertEquals(listOf("Omar" to "boy", "Lina" to "girl"), server.list("members").map { it.str("name") to it.str("icon") })
    }

    @Test fun appsTabSetsAnAppOffForAWindow() {
        sara()
        seed("apps", "member_id" to "m1", "key" to "com.game", "label" to "Game", "installed" to true, "state" to "ON")
        launch(route = "member/m1/apps")
        // Tapping Off opens a dialog asking for hours, rather than switching the app off at once.
        waitFor("Game"); tap("Off")
        waitFor("Turn off Game")
        field("From").performTextInput("21:00"); field("To").performTextInput("07:00")
        // Save is matched only inside the dialog, so any Save button on the screen behind is not
        // clicked.
        rule.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick()
        // The click returns before the network call finishes, so the test waits for state OFF
        // before reading the window, 21:00 to 07:00 across midnight.
        until { server.list("apps")[0].str("state") == "OFF" }
        server.list("apps")[0].let { assertEquals("21:00", it.str("off_from")); assertEquals("07:00", it.str("off_until")) }
        shown("Game")
    }

    @Test fun detailPausesGivesExtraTimeAndStudies() {
        sara()
        launch(route = "member/m1")
        waitFor("Sara"); waitFor("Internet on")
        // Pausing both changes the label and sets `is_blocked` on the server record.
        tap("Pause"); waitFor("Paused by you")
        assertTrue(rec("members", "m1").bool("is_blocked"))
        tap("Resume"); waitFor("Internet on")
        // Granting +30 min adds exactly one override record.
        tap("+30 min"); waitFor("30 min extra")
        assertEquals(1, server.list("overrides").size)
        // Once the extra time is granted, two nodes read "30 min extra". Index 1 clicks the
        // second, which cancels it: the override count drops to zero and the button reads +30 min
        // again.
        tap("30 min extra", 1); waitFor("+30 min")
        assertEquals(0, server.list("overrides").size)
        // Study mode shows "Study time". Ending it sets status back to the empty string seeded in
        // `sara`.
        tap("Study"); waitFor("End study")
        rule.onNodeWithText("Study time").assertIsDisplayed()
        tap("End study"); waitFor("Internet on")
        assertEquals("", rec("members", "m1").str("status"))
        // Called outside the UI, so the request goes straight to the server, and `is_blocked` is
        // read as soon as the call returns.
        runBlocking { setMemberBlocked("m1", paused = true) }   // pausing blocks
        assertTrue(rec("members", "m1").bool("is_blocked"))
    }

    @Test fun deleteMember() {
        sara()
        launch(route = "member/m1")
        waitFor("Sara")
        // Remove member sits under the Safety tab and needs Delete to confirm. Afterwards the app
        // goes back to Home.
        tap("Safety"); tap("Remove member"); tap("Delete")
        waitFor("Home")
        assertTrue(server.list("members").isEmpty())
    }

    @Test fun wizardAssignsDevices() {
        sara()
        seed("devices", "id" to "d1", "hostname" to "sara-phone", "approved" to true, "member_id" to "", "is_appliance" to false)
        seed("devices", "id" to "d2", "hostname" to "living-tv", "approved" to true, "member_id" to "", "is_appliance" to false)
        // d3 is not approved, so the wizard must leave it out. d1 and d2 are approved and have no
        // owner yet.
        seed("devices", "id" to "d3", "hostname" to "stranger", "approved" to false)
        launch(route = "wizard")
        waitFor("sara-phone")
        assertTrue(rule.onAllNodesWithText("stranger").fetchSemanticsNodes().isEmpty())
        // Each listed device has its own "Who uses it" button. The first one is given to Sara, and
        // the wait confirms that d1 gets member_id m1.
        tap("Who uses it", 0); tap("Sara")
        until { rec("devices", "d1").str("member_id") == "m1" }
        // The second device becomes a house appliance rather than going to a member.
        tap("Who uses it", 1); tap("House appliance", sub = true)
        until { rec("devices", "d2").bool("is_appliance") }
        tap("Done"); waitFor("Home")
        // Finishing with Done records in Session that the wizard was seen.
        assertTrue(Session.memberWizardSeen)
    }

    @Test fun devicesShowProtectionAndAttachOne() {
        sara()
        seed("devices", "id" to "d1", "hostname" to "sara-phone", "approved" to true, "member_id" to "m1",
            "protection" to "unprotected", "problems" to listOf("VPN_DOWN"))
        // d1 belongs to Sara, is unprotected and has a VPN_DOWN problem. d2 has no owner, so it is
        // offered for attaching.
        seed("devices", "id" to "d2", "hostname" to "old-tablet", "display_icon" to "tablet", "member_id" to "", "is_appliance" to false)
        launch(route = "member/m1")
        waitFor("Sara"); tap("Safety")
        waitFor("Protection not running")
        // The Fix button can lie below the visible area, so each try scrolls to it and asserts it
        // is displayed, until one succeeds.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Fix").performScrollTo().assertIsDisplayed() }.isSuccess }
        // "Attach a device…" lists devices without an owner. Picking old-tablet sets its member_id
        // to m1.
        tap("Attach a device…"); tap("old-tablet", sub = true)
        waitFor("old-tablet")
        assertEquals("m1", rec("devices", "d2").str("member_id"))
        tap("Fix"); waitFor("Sara's device")
    }

    @Test fun appsTabSearchesFiltersAndSetsControls() {
        sara()
        // Game's first_seen is now, which makes it the one app counted in "New · 1". Video site is
        // the one app that is off, giving "Off · 1".
        seed("apps", "member_id" to "m1", "key" to "com.game", "label" to "Game", "installed" to true, "state" to "ON",
            "can_watch" to true, "first_seen" to Instant.now().toString())
        seed("apps", "member_id" to "m1", "key" to "video.example", "label" to "Video site", "installed" to false, "state" to "OFF")
        fun app(key: String) = synchronized(server) { server.list("apps").first { it.str("key") == key } }
        launch(route = "member/m1/apps")
        waitFor("Game")
        // "vid" matches only Video site, so Game leaves the list.
        rule.onNodeWithText("Search apps").performTextInput("vid")
        waitFor("Video site"); assertTrue(rule.onAllNodesWithText("Game").fetchSemanticsNodes().isEmpty())
        // The search field now shows the typed "vid", so it is found by that text and emptied,
        // which brings back all apps.
        rule.onNodeWithText("vid").performTextReplacement("")
        tap("New · 1"); waitFor("Game"); assertTrue(rule.onAllNodesWithText("Video site").fetchSemanticsNodes().isEmpty())
        tap("Off · 1"); waitFor("Video site"); assertTrue(rule.onAllNodesWithText("Game").fetchSemanticsNodes().isEmpty())
        tap("All"); waitFor("Game")
        // Index 1 picks the second On control. The wait confirms it belongs to video.example,
        // which was off.
        tap("On", 1); until { app("video.example").str("state") == "ON" }
        // A 30-minute limit sets state LIMIT and shows "0m of 30m today", because no usage is
        // seeded for Game.
        tap("Limit", 0); tap("30m a day")
        waitFor("0m of 30m today"); assertEquals("LIMIT", app("com.game").str("state"))
        // The alert control has only a content description. can_watch is seeded on Game alone, and
        // the watched flag is checked on Game.
        rule.onAllNodesWithContentDescription("Alert me when it's used")[0].performClick()
        until { app("com.game").bool("watched") }
        tap("Screen time history"); waitFor("How long each app was used. Change apps from the Apps tab.")
    }

    @Test fun timeTabShowsRulesAndTogglesPrayerPause() {
        sara()
        // start_minute 1260 is 21 × 60 and end_minute 420 is 7 × 60, so the window must show as
        // 21:00 – 07:00, crossing midnight. A SLEEP window is labelled Bedtime.
        seed("windows", "id" to "w1", "member_id" to "m1", "window_type" to "SLEEP", "start_minute" to 1260, "end_minute" to 420)
        launch(route = "member/m1")
        waitFor("Sara"); tap("Time")
        waitFor("21:00 – 07:00"); rule.onNodeWithText("Bedtime").assertIsDisplayed()
        tap("Pause the internet at prayer times")
        // The toggle must leave the first prayer record with a MEMBER target whose id is m1. The
        // safe calls keep the wait polling while no record or target exists yet.
        until { server.list("prayer").firstOrNull()?.arr("targets")?.map { it.asObj() }
            ?.any { it.str("target_type") == "MEMBER" && it.str("target_id") == "m1" } == true }
        assertTrue(server.list("prayer")[0].bool("enabled"))
    }

    @Test fun safetyTabSetsLevelSafeSearchAndTrustedMode() {
        sara()
        launch(route = "member/m1")
        waitFor("Sara"); tap("Safety")
        waitFor("What can they see?")
        // Teen is saved as level "teens". SafeSearch is a separate switch stored on the same
        // safety record.
        tap("Teen"); waitFor("13–17. Adult, gambling and VPNs blocked. SafeSearch on.")
        tap("SafeSearch"); until { server.list("safety").firstOrNull()?.bool("safesearch") == true }
        assertEquals("teens", server.list("safety")[0].str("level"))
        // The reporting-only choice sets `trusted` on the member record itself, not on the safety
        // record.
        tap("No blocking — activity is only reported")
        until { rec("members", "m1").bool("trusted") }
    }

    @Test fun usagePerAppAndDeviceFor24hAnd7d() {
        sara()
        // The 24-hour view counts only days_ago 0: Game's 40m shows and Reader does not. Seven
        // days add Reader's 80, so 40 + 80 = 120 minutes and "2h" is awaited.
        seed("usage", "member_id" to "m1", "device_name" to "sara-phone", "label" to "Game", "minutes" to 40, "days_ago" to 0)
        seed("usage", "member_id" to "m1", "device_name" to "sara-tablet", "label" to "Reader", "minutes" to 80, "days_ago" to 3)
        launch(route = "member/m1/usage")
        waitFor("40m"); waitFor("Game")
        assertTrue(rule.onAllNodesWithText("Reader").fetchSemanticsNodes().isEmpty())
        tap("Last 7 days"); waitFor("2h"); waitFor("Reader"); waitFor("sara-tablet", substring = true)
    }

    @Test fun sitesFilterAndShowMore() {
        sara()
        // Seeds site0 to site54, one minute apart from 10:00, with only site54 blocked. The
        // newest, site54, must show at once, while site4, among the oldest, shows only after Show
        // more.
        repeat(55) { i -> seed("queries", "member_id" to "m1", "qname" to "site$i.example", "verdict" to if (i == 54) "BLOCKED" else "ALLOWED",
            "ts" to "2025-01-01T10:%02d:00Z".format(i)) }
        launch(route = "member/m1/sites")
        waitFor("site54.example")
        assertTrue(rule.onAllNodesWithText("site4.example").fetchSemanticsNodes().isEmpty())
        tap("Show more"); waitFor("site4.example")
        // The Blocked filter keeps only site54, so site53 must be gone.
        tap("Blocked"); waitFor("site54.example")
        assertTrue(rule.onAllNodesWithText("site53.example").fetchSemanticsNodes().isEmpty())
    }

    @Test fun phoneSetupGivesQrCodeWithWifi() {
        sara()
        // The route carries member m1 and device d1, and d1 comes back as the setup code's
        // device_id even though no device d1 is seeded.
        launch(route = "setupphone/m1/d1")
        waitFor("Set up a phone")
        rule.onNodeWithText("Wi-Fi name").performTextInput("HomeNet")
        // "long-enough" has 11 characters, inside the 8 to 63 that the refusal message below
        // names.
        rule.onNodeWithText("Wi-Fi password").performTextInput("long-enough")
        tap("Create setup code"); waitFor("This code works for 15 minutes.")
        server.list("setup_codes")[0].let { assertEquals("HomeNet", it.str("wifi_ssid")); assertEquals("d1", it.str("device_id")) }
    }

    @Test fun phoneSetupShortWifiPasswordShowsTheServersMessage() {
        sara()
        launch(route = "setupphone/m1")
        waitFor("Set up a phone")
        rule.onNodeWithText("Wi-Fi name").performTextInput("HomeNet")
        rule.onNodeWithText("Wi-Fi password").performTextInput("short")
        // This route has no device. The five-character "short" is refused with the server's
        // message, and no setup code is stored.
        tap("Create setup code"); waitFor("A Wi-Fi password has 8 to 63 characters")
        assertTrue(server.list("setup_codes").isEmpty())
    }
}
