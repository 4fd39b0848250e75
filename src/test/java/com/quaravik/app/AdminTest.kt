/*
 * Tests the admin screens under Robolectric against a stubbed server: co-parent accounts, dynamic
 * DNS hostnames, query log filters, blocklist feeds, sign-out and restart. Tests seed server lists
 * and catalog entries, launch on a route, act on nodes found by text, and then compare server
 * records read under a lock on the server. Unlike the access tests, these wait conditions do not
 * take the lock; the record helpers take it themselves.
 */
package com.quaravik.app

import android.content.Intent
import android.os.Process
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quaravik.stub.json
import com.quaravik.stub.obj
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class AdminTest : ServerTest() {
    /**
     * Returns the record at a position in the list, read under the server lock. The first record
     * is the default.
     */
    private fun rec(list: String, i: Int = 0): JsonObject = synchronized(server) { server.list(list)[i] }
    /**
     * Returns a primitive field's content as text, so the number 300 reads as "300". The cast
     * throws if the field is missing or is not a primitive.
     */
    private fun JsonObject.s(k: String) = (this[k] as JsonPrimitive).content
    /**
     * single() throws if the category has no feed or more than one. Every use therefore also
     * checks that no duplicate feed was made.
     */
    private fun feed(cat: String) = synchronized(server) { server.list("feeds").single { it.s("category") == cat } }
    private fun until(check: () -> Boolean) = rule.waitUntil(10_000, check)
    /**
     * Unlike the access tests, the option is found with onNodeWithText, which fails if its text
     * shows more than once.
     */
    private fun pick(field: String, option: String) {
        rule.onNodeWithText(field).performClick(); rule.onNodeWithText(option).performClick()
    }

    @Test fun coParentsOnboardPermissionsActiveMfaEnrollment() {
        serve().catalog["features"] = json(listOf("devices", "alerts"))
        server.list("clients") += obj("id" to "c1", "username" to "aunt", "role" to "client", "is_active" to true,
            "mfa_enabled" to true, "mfa_type" to "TOTP", "features" to listOf("devices"))
        launch(route = "coadmins")
        waitFor("aunt")
        // Onboarding adds a second client. The enrollment dialog must show that client's temporary
        // password, which is read from record 1.
        rule.onNodeWithText("Onboard client").performClick()
        waitFor("Enrollment")
        waitFor(rec("clients", 1).s("temp_password"))
        rule.onNodeWithText("Done").performClick()
        waitFor("newuser")

        // Permissions opens for the first client, aunt. Ticking the dialog's second toggle adds
        // "alerts" after "devices".
        rule.onAllNodesWithText("Permissions")[0].performClick()
        rule.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[1].performClick()
        rule.onNodeWithText("Save").performClick()
        until { rec("clients")["features"] == json(listOf("devices", "alerts")) }

        // Turning the first Active switch off leaves exactly one off node, and the server stores
        // is_active false. A second tap restores true.
        rule.onAllNodesWithText("Active")[0].performClick()
        until { rule.onAllNodes(isOff()).fetchSemanticsNodes().size == 1 }
        assertEquals(json(false), rec("clients")["is_active"])
        rule.onAllNodesWithText("Active")[0].performClick()
        until { rule.onAllNodes(isOff()).fetchSemanticsNodes().isEmpty() }
        assertEquals(json(true), rec("clients")["is_active"])

        // After Reset MFA the row says "no MFA". Enroll then shows a fresh temporary password and
        // keeps mfa_type TOTP.
        rule.onAllNodesWithText("Reset MFA")[0].performClick()
        waitFor("no MFA", substring = true)
        rule.onAllNodesWithText("Enroll")[0].performClick()
        waitFor("Enrollment")
        waitFor(rec("clients").s("temp_password"))
        assertEquals("TOTP", rec("clients").s("mfa_type"))
    }

    /**
     * Seeds one network and one provider, plus one enabled hostname for network n1 that is checked
     * every 60 s and has never been checked.
     */
    private fun seedDdns() {
        serve().list("networks") += obj("id" to "n1", "name" to "Home")
        server.catalog["ddns_providers"] = json(listOf("DuckDNS"))
        server.list("ddns") += obj("id" to "d1", "hostname" to "home.example.org", "scope" to "NETWORK", "scopeRef" to "n1",
            "provider" to "DuckDNS", "checkIntervalSec" to 60, "enabled" to true, "lastResult" to false, "lastCheck" to null, "lastIp" to null)
    }

    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test fun ddnsAddsAHostnameAndShowsWhyATakenOneIsRefused() {
        seedDdns()
        // The interval dropdown offers these values, labelled "300 s" and so on.
        server.catalog["ddns_check_intervals"] = json(listOf(60, 300))
        launch(route = "admin")
        waitFor("home.example.org")
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Hostname").performTextInput("cabin.example.org")
        pick("Check interval", "300 s")
        inDialog("Add").performClick()
        waitFor("Dynamic DNS · 2 hostnames")
        waitFor("every 300s", substring = true)
        // The new hostname takes the only provider and network n1. Its interval of 300 reads back
        // as "300" through s.
        assertEquals(listOf("cabin.example.org", "DuckDNS", "NETWORK", "n1", "300"),
            listOf("hostname", "provider", "scope", "scopeRef", "checkIntervalSec").map { rec("ddns", 1).s(it) })

        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Hostname").performTextInput("home.example.org")
        inDialog("Add").performClick()
        // A hostname that is already stored is refused with this message, and nothing new is
        // stored.
        waitFor("Hostname already registered")
        assertEquals(2, server.list("ddns").size)
    }

    @Test fun ddnsVerifyDisableEnableDelete() {
        seedDdns()
        launch(route = "admin")
        // The seeded hostname's row before any check.
        waitFor("every 60s · - · never · ip -", substring = true)

        rule.onNodeWithText("Verify").performClick()
        waitFor("every 60s · ok", substring = true)
        rule.onNodeWithText("Disable").performClick()
        waitFor("Enable")
        assertEquals(json(false), rec("ddns")["enabled"])
        rule.onNodeWithText("Enable").performClick()
        waitFor("Disable")
        assertEquals(json(true), rec("ddns")["enabled"])
        rule.onNodeWithText("Delete").performClick()
        waitFor("No dynamic DNS hostnames")
        assertTrue(server.list("ddns").isEmpty())
    }

    /**
     * "class" matches the app label "Classroom" despite the capital C, while no domain contains
     * it, so only the school row stays.
     */
    @Test fun queryLogFiltersByVerdictAndText() {
        serve().list("query_log") += obj("id" to 1, "qname" to "ads.tracker.example", "app_label" to "Browser", "verdict" to "BLOCKED")
        server.list("query_log") += obj("id" to 2, "qname" to "school.example", "app_label" to "Classroom", "verdict" to "ALLOWED")
        launch(route = "admin")
        rule.onNodeWithText("Logs").performClick()
        waitFor("school.example")
        pick("Verdict", "Blocked")
        until { rule.onAllNodesWithText("school.example").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("ads.tracker.example").assertExists()
        pick("Verdict", "All")
        waitFor("school.example")
        rule.onNodeWithText("Search domain or app…").performTextInput("class")
        until { rule.onAllNodesWithText("ads.tracker.example").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("school.example").assertExists()
    }

    /**
     * Refresh now fetches every catalog category. Afterwards both feeds show today's date, and the
     * server holds a new ads_trackers feed.
     */
    @Test fun blocklistFeedsRefreshAndRetry() {
        serve().catalog["feed_categories"] = json(listOf("ads_trackers", "adult"))
        server.list("feeds") += obj("id" to "adult", "category" to "adult", "url" to "https://lists.example/adult.txt", "fetched_at" to "2020-01-01T00:00:00Z")
        launch(route = "admin")
        rule.onNodeWithText("System").performClick()
        waitFor("https://lists.example/adult.txt")
        rule.onNodeWithText("Refresh now").performScrollTo().performClick()
        // The first ten characters of the UTC ISO-8601 instant, which is the date.
        val today = Instant.now().toString().take(10)
        until { rule.onAllNodesWithText(today).fetchSemanticsNodes().size == 2 }
        assertEquals(2, server.list("feeds").size)

        val fetched = feed("adult").s("fetched_at")
        rule.onNodeWithText("Retry").performScrollTo().performClick()
        // ISO-8601 UTC strings of the same form compare as text in time order, so a greater string
        // means a later fetch.
        until { feed("adult").s("fetched_at") > fetched }
        assertEquals("https://lists.example/adult.txt", feed("adult").s("url"))
    }

    @Test fun feedAddedThroughItsDialogThenAnotherCategoryPickedAndEdited() {
        serve().catalog["feed_categories"] = json(listOf("ads_trackers", "adult"))
        server.list("feeds") += obj("id" to "adult", "category" to "adult", "url" to "https://lists.example/adult.txt", "fetched_at" to "2020-01-01T00:00:00Z")
        launch(route = "admin")
        rule.onNodeWithText("System").performClick()
        waitFor("https://lists.example/adult.txt")
        rule.onNodeWithText("Add / edit a feed URL…").performScrollTo().performClick()
        rule.onNodeWithText("Feed URL (https://)").performTextInput("https://lists.example/ads.txt")
        // No category was picked, and the URL is stored under ads_trackers. The two Retry buttons
        // show that two feeds are listed.
        inDialog("Add & apply").performClick()
        until { rule.onAllNodesWithText("Retry").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("https://lists.example/ads.txt").assertExists()
        assertEquals("https://lists.example/ads.txt", feed("ads_trackers").s("url"))

        rule.onNodeWithText("Add / edit a feed URL…").performScrollTo().performClick()
        inDialog("Category").performClick()
        rule.onNode(hasText("adult") and hasAnyAncestor(isPopup())).performClick()
        // Choosing adult fills the field with its current URL, which is cleared before the new one
        // is typed.
        inDialog("https://lists.example/adult.txt").performTextClearance()
        inDialog("Feed URL (https://)").performTextInput("https://mirror.example/adult.txt")
        inDialog("Add & apply").performClick()
        until { rule.onAllNodesWithText("https://lists.example/adult.txt").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("https://mirror.example/adult.txt").assertExists()
        assertEquals("https://mirror.example/adult.txt", feed("adult").s("url"))
        assertEquals("https://lists.example/ads.txt", feed("ads_trackers").s("url"))
    }

    // A feed whose category the server no longer knows is refused: nothing is stored or reloaded.
    @Test fun retryOfAnUnknownCategoryStoresNothing() {
        // No feed_categories are seeded.
        serve().list("feeds") += obj("id" to "adult", "category" to "adult", "url" to "https://lists.example/adult.txt", "fetched_at" to "2020-01-01T00:00:00Z")
        launch(route = "admin")
        rule.onNodeWithText("System").performClick()
        waitFor("https://lists.example/adult.txt")
        rule.onNodeWithText("Retry").performScrollTo().performClick()
        // Reads the recorded requests, waiting up to 10 s for each, until the first PUT. If none
        // arrives, takeRequest returns null, which ends the sequence, and first() throws.
        val put = generateSequence { server.web.takeRequest(10, TimeUnit.SECONDS) }.first { it.method == "PUT" }
        assertEquals("/api/v1/admin/feeds", put.path)
        // The old fetch date is still shown, and the server record is unchanged.
        rule.onNodeWithText("2020-01-01").assertExists()
        assertEquals("2020-01-01T00:00:00Z", feed("adult").s("fetched_at"))
    }

    @Test fun signOutThenRestart() {
        val scenario = launch(route = "admin")
        rule.onNodeWithText("System").performClick()
        // Captures the refresh token before sign-out, so the server's token set can be checked for
        // it afterwards.
        val refresh = Session.refresh
        waitFor("Sign out")
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        until { Session.refresh.isEmpty() }
        assertTrue(refresh !in server.refreshTokens)
        // The restart starts the launcher activity in a new task, then ends the process (a no-op here).
        rule.onNodeWithText("Force restart").performScrollTo().performClick()
        scenario.onActivity {
            val started = shadowOf(it.application).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component?.className)
            // Only these two flags are masked out and compared, so any other flags on the intent
            // do not matter.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        // The Robolectric shadow records the kill request for the current process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
