/*
 * Checks the first-run server setup and the language switch on a fresh MainActivity. The rule
 * launches it before each test with no saved address, so "Connect to your server" is the first
 * screen. The typed address is checked in `Session.server`, and the chosen language in
 * `Session.lang`.
 */
package com.quaravik.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun cleanInstallOpensSetupAndSavesAddress() {
        rule.onNodeWithText("Connect to your server").assertIsDisplayed()
        rule.onNodeWithText("server.example").performTextReplacement("hg.lan:8443")
        rule.onNodeWithText("Connect").performClick()
        rule.onNodeWithText("Sign in to hg.lan:8443").assertIsDisplayed()
        // The address is kept as typed, port included, and also appears in the sign-in title.
        assertEquals("hg.lan:8443", Session.server)
        rule.onNodeWithText("Change server").performClick()
        rule.onNodeWithText("Connect to your server").assertIsDisplayed()
    }

    @Test fun shortAddressIsRefused() {
        rule.onNodeWithText("server.example").performTextReplacement("ab")
        rule.onNodeWithText("Connect").performClick()
        rule.onNodeWithText("Enter the server address").assertIsDisplayed()
        rule.onNodeWithText("Connect to your server").assertIsDisplayed()
        // Two letters are refused, so `Session.server` stays empty and the setup screen remains.
        assertEquals("", Session.server)
    }

    @Test fun languageChipSwitchesToArabicRightToLeftAndBack() {
        rule.onNodeWithText("العربية").performClick()
        rule.onNodeWithText("عنوان الخادم").assertIsDisplayed()
        assertEquals("ar", Session.lang)
        // The chip row ends at the trailing edge: the left half of the screen in right-to-left.
        assertTrue(chipCentre("English") < rule.activity.window.decorView.width / 2)
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Server address").assertIsDisplayed()
        assertEquals("en", Session.lang)
        // Back in left-to-right, the Arabic chip lies in the right half of the screen.
        assertTrue(chipCentre("العربية") > rule.activity.window.decorView.width / 2)
    }

    /**
     * Returns the chip's horizontal centre in root coordinates, which is compared with half the
     * decor view's width.
     */
    private fun chipCentre(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.x
}
