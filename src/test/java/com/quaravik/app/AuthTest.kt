package com.quaravik.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.quaravik.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest : ServerTest() {
    private fun signIn(password: String = "guard-pass-1") {
        rule.onNodeWithText("Username").performTextInput("parent")
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    @Test fun rightPasswordGoesHomeWrongOneShowsTheServersMessage() {
        launch(signedIn = false)
        signIn("nope")
        waitFor("Wrong username or password")
        // A rejected sign-in must leave no access token in Session.
        assertEquals("", Session.access)
        // Replacement rather than input, because the field still holds the wrong password.
        rule.onNodeWithText("Password").performTextReplacement("guard-pass-1")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Home")
        assertTrue(Session.access in server.accessTokens)
        assertEquals(server.apiKey, Session.apiKey)
    }

    @Test fun totpCodeWrongThenRight() {
        serve(StandInServer("parent", "guard-pass-1", mfa = "TOTP", totpCode = "246810"))
        launch(signedIn = false)
        signIn()
        waitFor("Enter your authenticator code")
        rule.onNodeWithText("6-digit code").performTextInput("1234567")
        // Neither the seven-digit entry nor the one with a letter leaves a valid code in the
        // field, so Verify stays disabled until six digits are typed.
        rule.onNodeWithText("6-digit code").performTextInput("12a")
        rule.onNodeWithText("Verify").assertIsNotEnabled()
        rule.onNodeWithText("6-digit code").performTextInput("111111")
        rule.onNodeWithText("Verify").performClick()
        waitFor("Wrong code")
        rule.onNodeWithText("6-digit code").performTextReplacement("246810")
        rule.onNodeWithText("Verify").performClick()
        waitFor("Home")
        assertTrue(Session.access in server.accessTokens)
    }

    @Test fun pushApprovedSignsInDeniedReturnsToSignIn() {
        serve(StandInServer("parent", "guard-pass-1", mfa = "PUSH"))
        launch(signedIn = false)
        signIn()
        waitFor("Approve on your trusted device")
        // The stub's refusal sends the app back to the sign-in screen with no token saved.
        server.denyPush()
        waitFor("Sign in to", substring = true)
        assertEquals("", Session.access)
        // Sign in is pressed again without retyping, so the form has kept the credentials entered
        // before.
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Approve on your trusted device")
        server.approvePush()
        waitFor("Home")
        assertTrue(Session.access in server.accessTokens)
    }

    @Test fun firstSignInSetsThePassword() {
        serve(StandInServer("parent", "guard-pass-1", mustSetPassword = true))
        launch(signedIn = false)
        signIn()
        waitFor("Set a new password")
        // Five characters fail the length check. The next attempt is long enough but differs from
        // the repeat field, so the match check fails instead.
        rule.onNodeWithText("New password").performTextInput("short")
        rule.onNodeWithText("Repeat password").performTextInput("short")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("At least 8 characters").assertExists()
        rule.onNodeWithText("New password").performTextReplacement("family-first-2")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Passwords do not match").assertExists()
        rule.onNodeWithText("Repeat password").performTextReplacement("family-first-2")
        rule.onNodeWithText("Save").performClick()
        waitFor("Home")
        assertEquals("family-first-2", server.password)
    }

    @Test fun expiredAccessIsRefreshedOnceFailedRefreshClearsTokens() {
        launch()
        waitFor("No family members yet.", substring = true)
        val old = Session.access
        // After one expiry the forced call must still succeed with a new access token, which shows
        // that the client refreshed and retried.
        server.expireAccessTokens()
        runBlocking { Api.catalogs(force = true) }
        assertNotEquals(old, Session.access)
        // With the server's refresh tokens also dropped, the refresh itself fails. fail() throws
        // an AssertionError rather than an ApiException, so it escapes the catch if the call
        // wrongly succeeds.
        server.expireAccessTokens(); server.refreshTokens.clear()
        try { runBlocking { Api.catalogs(force = true) }; fail() } catch (e: ApiException) { assertEquals("HG-4010", e.code) }
        // A failed refresh clears both tokens locally.
        assertEquals("", Session.access)
        assertEquals("", Session.refresh)
    }

    @Test fun serverKeyIsPinnedOnFirstUseAndAnotherIsRefusedUntilSetup() {
        val app = launch(signedIn = false)
        signIn()
        waitFor("Home")
        val pin = Session.certPin
        assertTrue(pin.isNotEmpty())
        app.close()
        // Another server, with another key, now answers for the saved address.
        server.stop()
        serve()
        // Tokens are cleared so that the next launch must sign in, which is where the changed key
        // is met.
        Session.clearTokens()
        launch(signedIn = false)
        signIn()
        waitFor("Server certificate changed", substring = true)
        assertEquals("", Session.access)
        // The refused key does not replace the saved pin.
        assertEquals(pin, Session.certPin)
        rule.onNodeWithText("Change server").performClick()
        // Entering the new server's address through Change server and connecting is what lets its
        // key be pinned, as the last assertion checks.
        rule.onNodeWithText("server.example").performTextReplacement(server.address)
        rule.onNodeWithText("Connect").performClick()
        signIn()
        waitFor("Home")
        assertNotEquals(pin, Session.certPin)
    }

    @Test fun deepLinkIsAppliedOnceAfterSignIn() {
        launch(signedIn = false, route = "alerts")
        signIn()
        // The alerts route given at launch takes effect once sign-in completes.
        waitFor("The latest 80 events are shown here.")
        rule.onNodeWithText("Settings").performClick()
        waitFor("Activity")
        // Leaving the alerts screen must not bring it back, so the deep link is used only once.
        rule.onAllNodesWithText("The latest 80 events are shown here.").assertCountEquals(0)
    }
}
