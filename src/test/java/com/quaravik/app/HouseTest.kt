package com.quaravik.app

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quaravik.stub.json
import com.quaravik.stub.obj
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HouseTest : ServerTest() {
    /**
     * Every device starts approved, not blocked, not an appliance and unassigned, with an empty
     * hostname and IP. The given pairs follow these defaults.
     */
    private fun dev(id: String, vararg f: Pair<String, Any?>) = obj("id" to id, "hostname" to "", "ip" to "",
        "approved" to true, "is_blocked" to false, "is_appliance" to false, "member_id" to "", *f)
    private fun seed(vararg devices: JsonObject) {
        serve()
        server.list("members") += listOf(obj("id" to "m1", "name" to "Sara", "icon" to "girl"), obj("id" to "m2", "name" to "Omar", "icon" to "boy"))
        // The icon catalog is what the Icon pickers offer; its entries show up as labels such as
        // "📺 tv".
        server.catalog["icons"] = json(listOf("phone", "laptop", "tv"))
        server.list("devices") += devices
    }
    /**
     * Looks a device up by id under the server's lock. The result is null once the device has been
     * deleted.
     */
    private fun device(id: String = "1") = synchronized(server) { server.list("devices").firstOrNull { str(it, "id") == id } }
    /**
     * Evaluates the condition under the same lock, so a list is never read while it is being
     * changed.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { synchronized(server) { cond() } }
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Waits for the text first, because the target may appear only after a reload.
     */
    private fun tap(text: String, substring: Boolean = false) { waitFor(text, substring); rule.onNodeWithText(text, substring).performScrollTo().performClick() }
    /**
     * Matches only clickable nodes inside a dialog, so a confirm button that shares its label with
     * the button that opened the dialog, such as "Remove device", is the one clicked.
     */
    private fun tapInDialog(text: String, substring: Boolean = false) =
        rule.onNode(hasText(text, substring) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    /**
     * Taps a field, then the option it lists.
     */
    private fun pick(field: String, option: String) {
        tap(field)
        rule.onNodeWithText(option).performClick()
    }
    /** The approve or pause control of the house list's card titled [title]. */
    private fun cardControl(title: String) = rule.onNode(hasClickAction() and hasAnyAncestor(hasText(title)))

    @Test fun houseListShowsSectionsAndFilters() {
        // Four devices, one per case: unapproved, appliance, assigned to Sara, and paused.
        seed(dev("1", "hostname" to "new-phone", "approved" to false), dev("2", "hostname" to "tv-box", "is_appliance" to true),
            dev("3", "hostname" to "tab-1", "member_id" to "m1"), dev("4", "hostname" to "old-laptop", "is_blocked" to true))
        launch()
        waitFor("Devices")
        rule.onNodeWithText("Devices").performClick()
        waitFor("NEEDS YOU")
        // The unapproved phone counts as New rather than Online, so Online · 2 is the appliance
        // and the assigned tablet.
        listOf("New · 1", "Online · 2", "Paused · 1").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("APPLIANCES", "tv-box", "FAMILY DEVICES", "tab-1", "OTHER DEVICES", "old-laptop").forEach {
            // The sections lie below the first screen, so the list is scrolled to each one in
            // turn.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it))
        }
        // The paused filter hides the online appliance, while the paused laptop and the unapproved
        // phone stay.
        rule.onNodeWithText("Paused · 1").performClick()
        gone("tv-box")
        rule.onNodeWithText("new-phone").assertExists()
        rule.onNodeWithText("old-laptop").assertExists()
    }

    @Test fun emptyListAddsADeviceWithIconPlanAndGroup() {
        seed()
        server.list("profiles") += obj("id" to "p1", "name" to "School plan")
        server.list("groups") += obj("id" to "g1", "name" to "Kids")
        launch(route = "house")
        waitFor("Add a device")
        rule.onNodeWithText("Add a device").performClick()
        rule.onNodeWithText("Name").performTextInput("den-tv")
        listOf("Icon" to "📺 tv", "Profile" to "School plan", "Group" to "Kids").forEach { (field, option) ->
            rule.onNodeWithText(field).performClick(); rule.onNodeWithText(option).performClick()
        }
        tapInDialog("Add device")
        gone("No devices yet")
        waitFor("den-tv")
        val d = synchronized(server) { server.list("devices").single() }
        // The stored device keeps the picked icon's name and the ids, not the names, of the chosen
        // plan and group.
        assertEquals(listOf("den-tv", "tv", "p1", "g1"), listOf("hostname", "display_icon", "profile_id", "group_id").map { str(d, it) })
    }

    @Test fun assignToMemberThenMarkAsAppliance() {
        seed(dev("1", "hostname" to "printer", "ip" to "10.0.0.5"))
        launch(route = "house")
        waitFor("printer")
        tap("Assign…"); tapInDialog("Sara", substring = true)
        // Once member_id is set, the device moves into the family section. Picking House appliance
        // afterwards sets is_appliance.
        until { str(device()!!, "member_id") == "m1" }
        waitFor("FAMILY DEVICES"); waitFor("Sara")
        tap("Assign…"); tapInDialog("House appliance", substring = true)
        until { bool(device()!!, "is_appliance") }
        waitFor("APPLIANCES")
    }

    @Test fun rowApprovesPausesResumesAndOpens() {
        seed(dev("1", "hostname" to "new-phone", "approved" to false), dev("2", "hostname" to "tab-1", "member_id" to "m1"))
        launch(route = "house")
        waitFor("new-phone")
        // The same card control first approves the device; once it is approved, the control pauses
        // and then resumes it.
        cardControl("new-phone").performClick()
        until { bool(device()!!, "approved") }
        // After approval the phone joins the tablet under Online, giving 2.
        waitFor("Online · 2")
        cardControl("new-phone").performClick()
        until { bool(device()!!, "is_blocked") }
        waitFor("Paused · 1")
        cardControl("new-phone").performClick()
        until { !bool(device()!!, "is_blocked") }
        waitFor("Online · 2")
        // An unassigned device opens the house device page, while a device assigned to a member
        // opens that member's device page.
        tap("new-phone")
        waitFor("Internet on")
        rule.onNodeWithText("House").performClick()
        tap("tab-1")
        waitFor("Sara's device")
    }

    @Test fun houseDeviceApprovesGivesTimePausesAndShowsItsTabs() {
        seed(dev("1", "hostname" to "den-tv", "approved" to false))
        server.list("usage") += obj("device_id" to "1", "label" to "YouTube", "minutes" to 25)
        // A SLEEP window from minute 1320 to minute 420 runs from 22:00 to 07:00 across midnight.
        // It appears on the Time tab as Bedtime.
        server.list("windows") += obj("device_id" to "1", "window_type" to "SLEEP", "start_minute" to 1320, "end_minute" to 420)
        launch(route = "housedevice/1")
        waitFor("den-tv")
        tap("Approve this device")
        until { bool(device()!!, "approved") }
        gone("Approve this device")   // the reload comes after the screen's busy flag is released
        tap("+30 min")
        // The +30 min button is stored as a TEMP_ALLOW override for this device.
        until { server.list("overrides").any { str(it, "device_id") == "1" && str(it, "kind") == "TEMP_ALLOW" } }
        waitFor("Extra time until", substring = true)
        tap("Pause")
        until { bool(device()!!, "is_blocked") }
        waitFor("Resume")
        tap("Resume")
        until { !bool(device()!!, "is_blocked") }
        waitFor("YouTube")
        tap("Time"); waitFor("Bedtime")
        tap("Safety"); tap("Child")
        // Choosing Child on the Safety tab saves level kids under the scope devices/1.
        until { server.list("safety").any { str(it, "scope") == "devices/1" && str(it, "level") == "kids" } }
    }

    @Test fun houseDeviceOwnerIconForgetAndRouterSetupForTheWifiNode() {
        // The second device has an IP but no hostname and is an appliance. It is the one whose
        // page is titled as the home Wi-Fi node.
        seed(dev("1", "hostname" to "hall-speaker", "is_appliance" to true), dev("2", "ip" to "192.168.1.1", "is_appliance" to true))
        launch(route = "housedevice/1")
        waitFor("hall-speaker")
        tap("Device")
        waitFor("Who uses it")
        pick("Who uses it", "Sara")
        until { str(device()!!, "member_id") == "m1" }
        pick("Icon", "📺 tv")
        until { str(device()!!, "display_icon") == "tv" }
        tap("Remove device"); tapInDialog("Remove device")
        until { device("1") == null }
        // After the removal, the house list is opened again to reach the second device.
        waitFor("Devices")
        rule.onNodeWithText("Devices").performClick()
        tap("192.168.1.1")
        waitFor("Home Wi-Fi (other devices)")
        tap("Device")
        rule.onNodeWithText("Router setup").assertExists()
        // The Wi-Fi node offers router setup instead of an owner picker.
        rule.onAllNodesWithText("Who uses it").assertCountEquals(0)
    }

    @Test fun deviceDetailShowsMemberActivityWindowAndAssigns() {
        // The current window and the 24-hour statistics feed the lines that the test scrolls to
        // below.
        seed(dev("1", "hostname" to "tab-1", "member_id" to "m1", "current_window" to obj("type" to "STUDY", "ends_at" to "18:00"),
            "stats_24h" to obj("queries" to 120, "blocked" to 7, "top_domains" to listOf(obj("qname" to "video.example", "count" to 40)))))
        launch(route = "device/1")
        waitFor("Sara's device")
        listOf("STUDY — ends 18:00", "120 queries · 7 blocked", "video.example").forEach { rule.onNodeWithText(it).performScrollTo() }
        pick("Icon", "📱 phone")
        until { str(device()!!, "display_icon") == "phone" }
        pick("Who uses it", "Omar")
        until { str(device()!!, "member_id") == "m2" }
        // Changing the owner retitles the page with the new member's name.
        waitFor("Omar's device")
        tap("House appliance")
        until { bool(device()!!, "is_appliance") }
        waitFor("Today")   // an appliance is shown on the house device page
    }

    @Test fun deviceDetailDeletesAfterConfirmation() {
        seed(dev("1", "hostname" to "tab-1", "member_id" to "m1"))
        launch(route = "device/1")
        waitFor("Sara's device")
        tap("Remove device"); tapInDialog("Cancel")
        // Cancel must leave the device on the server.
        assertFalse(device() == null)
        tap("Remove device"); tapInDialog("Remove device")
        until { device() == null }
        waitFor("Home")
    }

    @Test fun secureAddressIsShownCopiedAndRevoked() {
        seed(dev("1", "hostname" to "tab-1", "member_id" to "m1", "doh_url" to "https://guard.example/dns-query/abc", "dot_host" to "abc.guard.example"))
        launch(route = "device/1")
        waitFor("Sara's device")
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!
        tap("Copy DoH URL")
        assertEquals("https://guard.example/dns-query/abc", clip.primaryClip!!.getItemAt(0).text.toString())
        tap("Copy hostname")
        assertEquals("abc.guard.example", clip.primaryClip!!.getItemAt(0).text.toString())
        val d = device()!!
        synchronized(server) { server.list("devices").clear() }   // another parent removed it meanwhile
        tap("Revoke DoH/DoT credential…"); tapInDialog("Revoke")
        // Toasts are posted on the main looper, so the looper is idled on each check before the
        // latest toast text is read.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Failed: Device not found" }
        synchronized(server) { server.list("devices") += d }
        // With the device back in the list, the same revoke succeeds and empties doh_url, which
        // removes the copy buttons.
        tap("Revoke DoH/DoT credential…"); tapInDialog("Revoke")
        until { str(device()!!, "doh_url").isEmpty() }
        gone("Copy DoH URL")
    }

    @Test fun enrollCodeWithQrThenUnenrollCode() {
        seed(dev("1", "hostname" to "tab-1", "member_id" to "m1", "child_agent" to obj("online" to true)))
        launch(route = "device/1")
        waitFor("Protected — app online")
        tap("New enrollment code")
        until { str(device()!!, "enroll_code").isNotEmpty() }
        // The code the server issued must appear on screen, with a QR image beside it.
        waitFor(str(device()!!, "enroll_code"))
        rule.onNode(hasContentDescription("Enrollment QR")).assertExists()
        tap("Unenroll (one-time code)")
        until { str(device()!!, "unenroll_code").isNotEmpty() }
        waitFor(str(device()!!, "unenroll_code"))
    }

    @Test fun unenrollOfAnAppNoLongerEnrolledShowsTheServersMessage() {
        seed(dev("1", "hostname" to "tab-1", "member_id" to "m1", "child_agent" to obj("online" to false)))
        launch(route = "device/1")
        waitFor("App enrolled — currently offline")
        // Drops child_agent from the stored device; the Map minus a key gives a map without it,
        // which is wrapped again as a JsonObject.
        synchronized(server) { server.list("devices")[0] = JsonObject(device()!! - "child_agent") }
        tap("Unenroll (one-time code)")
        waitFor("The app is not enrolled on this device")
        // The refused request stores no unenroll code.
        assertEquals(null, device()!!["unenroll_code"])
    }

    @Test fun rulesSearchDeleteBlockAndFilterInfo() {
        seed()
        server.list("rules") += listOf(
            obj("rule_id" to "r1", "scope_type" to "DEVICE", "scope_id" to "7", "condition_type" to "domain_set", "domain" to "games.example"),
            obj("rule_id" to "r2", "scope_type" to "DEVICE", "scope_id" to "7", "condition_type" to "domain_set", "domain" to "chat.example"))
        server.list("observed") += obj("device_id" to "7", "domain" to "ads.example", "device" to "tab-1", "hits" to 3)
        // One observed domain plus thirty more make the list longer than the screen.
        server.list("observed") += (1..30).map { obj("device_id" to "7", "domain" to "site$it.example", "device" to "tab-1", "hits" to 1) }
        launch(route = "rules/DEVICE/7")
        waitFor("games.example")
        // The search field narrows both rules and observed domains to the typed text.
        rule.onNode(hasSetTextAction()).performTextInput("games")
        gone("chat.example")
        // With only the games rule matching, the single Delete button belongs to rule r1.
        rule.onNodeWithText("Delete").performClick()
        until { server.list("rules").none { str(it, "rule_id") == "r1" } }
        gone("games.example")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("ads")
        // Searching for ads leaves one observed domain, whose Block button adds a block rule
        // scoped to this device.
        rule.onNodeWithText("Block").performClick()
        until { server.list("rules").any { str(it, "domain") == "ads.example" && str(it, "mode") == "block" && str(it, "scope_id") == "7" } }
        gone("ads.example")
        rule.onNode(hasSetTextAction()).performTextClearance()   // the whole list, longer than the screen
        // Clicks the second clickable node beside the screen title, which opens the filters
        // dialog.
        rule.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasText("Rules — DEVICE")))[1].performClick()
        waitFor("Rules filters")
        tapInDialog("Close")
    }
}
