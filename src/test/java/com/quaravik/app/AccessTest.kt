/*
 * Drives the app's Compose screens under Robolectric against a stubbed server, checking both what
 * each screen shows and what the server's records hold after each tap. Each test seeds server
 * lists and catalog entries, launches on a tab or a route, and acts on nodes found by their text.
 * It then polls server state under a lock on the server object until the expected write appears.
 * The tests cover plans (profiles), packs (packages), schedules with their windows, and groups
 * with their network's default plan, including refusals shown as toasts.
 */
package com.quaravik.app

import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quaravik.stub.json
import com.quaravik.stub.obj
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccessTest : ServerTest() {
    /**
     * Returns the first record in the named list whose "id" string equals id. Because first throws
     * when nothing matches, it is only called where the record must still exist.
     */
    private fun rec(list: String, id: String) = server.list(list).first { str(it, "id") == id }
    /**
     * Polls for up to 10 000 ms. Each check holds the server's monitor, so code that also
     * synchronizes on server cannot change the lists halfway through a check.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(10_000) { synchronized(server) { check() } }
    /**
     * Opens a dropdown by its label, then taps the last node with the option's text. Taking the
     * last node skips earlier matches such as the field's current value or a row on the screen
     * behind the menu.
     */
    private fun pick(field: String, option: String) {
        rule.onNodeWithText(field).performClick()
        rule.onAllNodesWithText(option).onLast().performScrollTo().performClick()
    }
    /**
     * Limits the match to nodes inside a dialog, so "Save" or "Name" cannot collide with the same
     * text on the screen underneath.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * The count is the total number of toasts shown so far in the test, not just new ones. Idling
     * the main looper on each poll runs any posted toast work before the count is read.
     */
    private fun toasted(text: String, count: Int) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle(); ShadowToast.shownToastCount() == count && ShadowToast.getTextOfLatestToast() == text
    }
    /**
     * Builds a profile record with the given default action (ALLOW unless given), NXDOMAIN
     * answers, SafeSearch off and no per-app settings.
     */
    private fun plan(id: String, name: String, act: String = "ALLOW") = obj("id" to id, "name" to name, "default_action" to act,
        "block_answer_mode" to "NXDOMAIN", "safe_search" to false, "apps" to emptyMap<String, Any>())

    /**
     * A BLOCK default is shown on the list as "Block everything else".
     */
    @Test fun accessTabListsThePlans() {
        serve().list("profiles") += plan("p1", "School days", "BLOCK")
        launch()
        rule.onNodeWithText("Access").performClick()
        waitFor("School days")
        rule.onNodeWithText("Block everything else").assertExists()
    }

    /**
     * The name is typed with spaces on both sides but stored as "Teens". The new plan takes BLOCK
     * from the "Kids" template.
     */
    @Test fun newPlanFromATemplate() {
        serve().list("profiles") += plan("p1", "Kids", "BLOCK")
        launch()
        rule.onNodeWithText("Access").performClick()
        waitFor("Kids")
        rule.onNodeWithText("New plan").performClick()
        rule.onNodeWithText("Name").performTextInput(" Teens ")
        pick("Template", "Kids")
        inDialog("Save").performClick()
        waitFor("Teens")
        // last() picks the new plan, because it is added after the seeded p1.
        val p = synchronized(server) { server.list("profiles").last() }
        assertEquals("Teens" to "BLOCK", str(p, "name") to str(p, "default_action"))
    }

    @Test fun planDetailRenames() {
        serve().list("profiles") += plan("p1", "Kids")
        launch(route = "profile/p1")
        waitFor("Kids")
        rule.onNodeWithText("Rename").performClick()
        // The field starts with the current name, so it is cleared first. Otherwise the typed text
        // would be added to "Kids".
        inDialog("Name").performTextClearance()
        inDialog("Name").performTextInput("Teens ")
        inDialog("Save").performClick()
        until { str(rec("profiles", "p1"), "name") == "Teens" }
        waitFor("Teens")
    }

    @Test fun planDetailSetsActionsAndApps() {
        serve().list("profiles") += plan("p1", "Kids")
        // The catalog sets which blocked-answer modes the dropdown offers.
        server.catalog["block_answer_modes"] = json(listOf("NXDOMAIN", "ZERO_IP"))
        // Both apps share the "Video" group, so one group-level choice writes an entry for each of
        // them.
        server.catalog["apps"] = json(listOf(mapOf("key" to "yt", "label" to "YouTube", "group" to "Video"),
            mapOf("key" to "tt", "label" to "TikTok", "group" to "Video")))
        launch(route = "profile/p1")
        waitFor("Kids")
        pick("Default action", "Block everything else")
        until { str(rec("profiles", "p1"), "default_action") == "BLOCK" }
        waitFor("Block everything else")
        pick("Blocked answer", "ZERO_IP")
        until { str(rec("profiles", "p1"), "block_answer_mode") == "ZERO_IP" }
        waitFor("ZERO_IP")
        // Tapping the row turns safe_search from the seeded false to true.
        rule.onNodeWithText("SafeSearch").performClick()
        until { bool(rec("profiles", "p1"), "safe_search") }
        // The whole group to Allow, then YouTube alone back to Block.
        rule.onNodeWithText("Allow").performScrollTo().performClick()
        until { rec("profiles", "p1")["apps"] == json(mapOf("yt" to "ALLOW", "tt" to "ALLOW")) }
        // Expanding the group shows its app rows.
        rule.onNodeWithText("Video").performClick()
        waitFor("YouTube")
        // Until the group's reload lands, the row shows the plan's default, Block, and a tap on the shown value does nothing.
        rule.waitUntil(10_000) {
            // runCatching swallows tap failures while the row is not ready, so the tap is retried
            // on each poll. The poll ends once YouTube alone is BLOCK and TikTok stays ALLOW.
            runCatching { rule.onAllNodesWithText("Block").onLast().performScrollTo().performClick() }
            synchronized(server) { rec("profiles", "p1")["apps"] == json(mapOf("yt" to "BLOCK", "tt" to "ALLOW")) }
        }
    }

    /**
     * A plan that group g1 points at cannot be deleted. Once the group is gone from the server,
     * the same delete succeeds and the app returns to Home.
     */
    @Test fun planInUseShowsTheDeleteErrorThenDeletes() {
        serve().list("profiles") += plan("p1", "Kids")
        server.list("groups") += obj("id" to "g1", "name" to "Guests", "profile_id" to "p1")
        launch(route = "profile/p1")
        waitFor("Kids")
        rule.onNodeWithText("Delete").performScrollTo().performClick()
        // The second "Delete" node is the confirm button, so the last match is used.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        waitFor("This plan is in use")
        // Only the server's groups list is cleared, and the screen stays where it is, so the retry
        // below deletes the plan.
        synchronized(server) { server.list("groups").clear() }
        rule.onNodeWithText("Delete").performScrollTo().performClick()
        rule.onAllNodesWithText("Delete").onLast().performClick()
        until { server.list("profiles").isEmpty() }
        waitFor("Home")
    }

    /**
     * One app and an empty domains list are shown as "1 apps · 0 sites".
     */
    @Test fun packsAreListed() {
        serve().list("packages") += obj("id" to "k1", "name" to "Homework", "apps" to listOf("wa"), "domains" to emptyList<String>())
        launch(route = "packages")
        waitFor("Homework")
        rule.onNodeWithText("1 apps · 0 sites").assertExists()
    }

    /**
     * single() also proves that the save created exactly one pack.
     */
    @Test fun newPack() {
        serve()
        launch(route = "packages")
        waitFor("New pack")
        rule.onNodeWithText("New pack").performClick()
        rule.onNodeWithText("Name").performTextInput("Reading")
        inDialog("Save").performClick()
        waitFor("0 apps · 0 sites")
        assertEquals("Reading", str(synchronized(server) { server.list("packages").single() }, "name"))
    }

    @Test fun packDetailTicksAppsEditsSitesAndDeletes() {
        serve().list("packages") += obj("id" to "k1", "name" to "Homework", "apps" to listOf("wa"), "domains" to emptyList<String>())
        // Three catalog apps; WhatsApp is already in the pack.
        server.catalog["apps"] = json(listOf(mapOf("key" to "wa", "label" to "WhatsApp"), mapOf("key" to "yt", "label" to "YouTube"),
            mapOf("key" to "ck", "label" to "Calculator")))
        launch(route = "package/k1")
        waitFor("WhatsApp")
        // The "you" filter leaves only YouTube, so the one toggleable node below is YouTube's.
        rule.onNodeWithText("Search apps…").performTextInput("you")
        waitFor("YouTube")
        rule.onNodeWithText("WhatsApp").assertDoesNotExist()
        rule.onNode(isToggleable()).performClick()
        // Ticking adds yt after the existing wa.
        until { rec("packages", "k1")["apps"] == json(listOf("wa", "yt")) }
        // Waits for the switch to show its new state before the site is edited.
        rule.waitUntil(10_000) { runCatching { rule.onNode(isToggleable()).assertIsOn() }.isSuccess }
        // "Khan.org " is stored as "khan.org", lowercased and trimmed.
        rule.onNodeWithText("Site").performTextInput("Khan.org ")
        rule.onNodeWithText("Add").performClick()
        waitFor("khan.org")
        assertEquals(json(listOf("khan.org")), rec("packages", "k1")["domains"])
        rule.onNodeWithText("×").performClick()
        until { rec("packages", "k1")["domains"] == json(emptyList<String>()) }
        // Two ticks while the first save is unanswered (its answer waits for the second save): the second builds on the first.
        val served = server.web.dispatcher
        val puts = AtomicInteger()
        val second = CountDownLatch(1)
        server.web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = served.dispatch(request).also {
                // The first PUT's answer is held for up to 5 s until a second PUT arrives, and the
                // second PUT releases it. This keeps the second tick from waiting on the first
                // save's answer.
                if (request.method == "PUT") if (puts.incrementAndGet() == 1) second.await(5, TimeUnit.SECONDS) else second.countDown()
            }
        }
        // Clears the filter so all three app toggles are listed again.
        rule.onNode(hasSetTextAction() and hasText("you")).performTextClearance()
        // The third toggle is ticked, then the first is unticked. The expected [yt, ck] only comes
        // out if the second save starts from a list that already holds ck; starting from [wa, yt]
        // would drop Calculator's tick.
        rule.onAllNodes(isToggleable()).let { it[2].performClick(); it[0].performClick() }
        until { rec("packages", "k1")["apps"] == json(listOf("yt", "ck")) }
        server.web.dispatcher = served
        // The first switch turns off once the UI catches up, and the third stays on.
        rule.waitUntil(10_000) { runCatching { rule.onAllNodes(isToggleable())[0].assertIsOff() }.isSuccess }
        rule.onAllNodes(isToggleable())[2].assertIsOn()
        rule.onNodeWithText("Delete").performClick()
        until { server.list("packages").isEmpty() }
    }

    /**
     * A window from minute 1290 (21:30) to 420 (07:00) runs past midnight and is shown as "21:30 –
     * 07:00". A days_mask of 31 (five low bits set) is shown as "Weekdays", and the schedule name
     * is shown in capitals as a heading.
     */
    @Test fun screenTimeTabListsSchedulesWithTheirWindows() {
        serve().list("schedules") += obj("id" to "s1", "name" to "School nights")
        server.list("windows") += obj("id" to "w1", "schedule_id" to "s1", "window_type" to "SLEEP",
            "start_minute" to 1290, "end_minute" to 420, "days_mask" to 31)
        server.catalog["schedule_name_slots"] = json(listOf("Weekend", "Bedtime"))
        launch()
        rule.onNodeWithText("Screen time").performClick()
        waitFor("SCHOOL NIGHTS")
        rule.onNodeWithText("Sleep").assertExists()
        rule.onNodeWithText("21:30 – 07:00").assertExists()
        rule.onNodeWithText("Weekdays").assertExists()
    }

    /**
     * The name is chosen from the catalog's slots, not typed.
     */
    @Test fun newSchedule() {
        serve().catalog["schedule_name_slots"] = json(listOf("Weekend", "Bedtime"))
        launch()
        rule.onNodeWithText("Screen time").performClick()
        waitFor("New schedule")
        rule.onNodeWithText("New schedule").performClick()
        pick("Name", "Bedtime")
        inDialog("Create").performClick()
        waitFor("BEDTIME")
        assertEquals("Bedtime", str(synchronized(server) { server.list("schedules").single() }, "name"))
    }

    @Test fun scheduleDetailAddsEditsAndDeletesAWindow() {
        serve().list("schedules") += obj("id" to "s1", "name" to "School nights")
        launch(route = "schedule/s1")
        waitFor("+ New window")
        rule.onNodeWithText("+ New window").performClick()
        // Tapping Sat adds its bit to the dialog's starting days: 63 = 31 + 32.
        inDialog("Sat").performScrollTo().performClick()
        pick("Start", "17:00")
        pick("Type", "Study")
        inDialog("Save").performClick()
        // Start 17:00 is saved as minute 1020. The end was not picked and is saved as 1200, which
        // is 20:00.
        waitFor("17:00 – 20:00")
        val w = synchronized(server) { server.list("windows").single() }
        assertEquals(listOf(63, 1020, 1200), listOf("days_mask", "start_minute", "end_minute").map { int_(w, it) })
        assertEquals("STUDY", str(w, "window_type"))
        // Tapping the row reopens it for editing.
        rule.onNodeWithText("17:00 – 20:00").performClick()
        pick("End", "21:00")
        pick("Type", "Sleep")
        inDialog("Save").performClick()
        waitFor("17:00 – 21:00")
        assertEquals("SLEEP", str(rec("windows", str(w, "id")), "window_type"))
        rule.onNodeWithText("17:00 – 21:00").performClick()
        inDialog("Delete").performClick()
        until { server.list("windows").isEmpty() }
        // Waits until the row has left the screen, not just the server.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("17:00 – 21:00").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * A mask of 63 is listed as the six days Mon to Sat. Apply sets the schedule's "applied" flag
     * and returns to Home.
     */
    @Test fun scheduleDetailListsWindowsAndApplies() {
        serve().list("schedules") += obj("id" to "s1", "name" to "School nights")
        server.list("windows") += obj("id" to "w1", "schedule_id" to "s1", "window_type" to "STUDY",
            "start_minute" to 1020, "end_minute" to 1200, "days_mask" to 63)
        launch(route = "schedule/s1")
        waitFor("17:00 – 20:00")
        rule.onNodeWithText("Mon Tue Wed Thu Fri Sat").assertExists()
        rule.onNodeWithText("Apply").performClick()
        until { bool(rec("schedules", "s1"), "applied") }
        waitFor("Home")
    }

    /**
     * An empty profile_id is shown as "inherit". The network line counts the devices that carry
     * its network_id.
     */
    @Test fun groupsListAndSetTheNetworkPlan() {
        serve().list("networks") += obj("id" to "n1", "name" to "Home")
        server.list("profiles") += plan("p1", "Teens")
        server.list("groups") += obj("id" to "g1", "name" to "Guests", "profile_id" to "", "network_id" to "n1")
        server.list("devices") += obj("id" to "d1", "group_id" to "g1", "network_id" to "n1")
        server.catalog["group_name_slots"] = json(listOf("Kids", "Guests"))
        launch(route = "groups")
        waitFor("1 devices · inherit")
        waitFor("Network: Home (1 devices)")
        pick("Default profile", "Teens")
        until { str(rec("networks", "n1"), "default_profile_id") == "p1" }
        // The network's dropdown now shows the chosen plan, once the app has reloaded it.
        waitFor("Teens")   // the reload
        synchronized(server) { server.list("networks").clear() }  // another parent removes it meanwhile
        pick("Default profile", "None (block until assigned)")
        // The server answers "Not found" because the network was removed. The expected count of 2
        // includes one toast shown earlier in the test.
        toasted("Not found", 2)
    }

    /**
     * The new group gets network n1, the only seeded network. "Inherit from network" is stored as
     * an empty profile_id.
     */
    @Test fun groupIsAddedEditedAndDeleted() {
        serve().list("networks") += obj("id" to "n1", "name" to "Home")
        server.list("profiles") += plan("p1", "Teens")
        server.catalog["group_name_slots"] = json(listOf("Kids", "Guests"))
        launch(route = "groups")
        waitFor("Network: Home (0 devices)")
        rule.onNodeWithText("Add").performClick()
        pick("Name", "Kids")
        pick("Profile", "Teens")
        inDialog("Save").performClick()
        waitFor("0 devices · Teens")
        val g = synchronized(server) { server.list("groups").single() }
        assertEquals(listOf("Kids", "p1", "n1"), listOf("name", "profile_id", "network_id").map { str(g, it) })
        rule.onNodeWithText("Kids").performClick()
        pick("Name", "Guests")
        pick("Profile", "Inherit from network")
        inDialog("Save").performClick()
        waitFor("0 devices · inherit")
        assertEquals("Guests" to "", str(rec("groups", str(g, "id")), "name") to str(rec("groups", str(g, "id")), "profile_id"))
        rule.onNodeWithText("Guests").performClick()
        inDialog("Delete").performClick()
        until { server.list("groups").isEmpty() }
    }

    /**
     * The group is removed on the server after its dialog opens. Save and Delete are both refused
     * with "Not found", and the list still shows the old row.
     */
    @Test fun groupSaveShowsTheServerErrorAndChangesNothing() {
        serve().list("groups") += obj("id" to "g1", "name" to "Guests", "profile_id" to "", "network_id" to "n1")
        server.catalog["group_name_slots"] = json(listOf("Kids", "Guests"))
        launch(route = "groups")
        waitFor("Guests")
        rule.onNodeWithText("Guests").performClick()
        synchronized(server) { server.list("groups").clear() }  // another parent deletes it meanwhile
        pick("Name", "Kids")
        inDialog("Save").performClick()
        toasted("Not found", 1)
        rule.onNodeWithText("Guests").performClick()
        inDialog("Delete").performClick()
        toasted("Not found", 2)
        rule.onNodeWithText("Guests").assertExists()
        assertEquals(0, synchronized(server) { server.list("groups").size })
    }
}
