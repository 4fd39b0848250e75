package com.quaravik.app

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Launches with a session already saved, as the app finds it after an earlier sign-in. */
@RunWith(RobolectricTestRunner::class)
class SavedSessionTest {
    /**
     * An empty rule: `launch` starts the activity itself, once Session is filled.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun launch(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)) {
        dialogsGetTheirRequestedSize()
        Session.init(ApplicationProvider.getApplicationContext())
        Session.server = "hg.lan"; Session.access = "token"
        ActivityScenario.launch<MainActivity>(intent)
    }

    /**
     * Sets what the shadowed BiometricManager reports from canAuthenticate for the rest of the
     * test.
     */
    private fun biometrics(present: Boolean) {
        val bm = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(bm).setCanAuthenticate(present)
    }

    @Test fun withoutBiometricHardwareTheLockLetsASignedInSessionThrough() {
        Lock.locked = true
        biometrics(false)
        launch()
        rule.onNodeWithText("QuaraVik is locked").assertDoesNotExist()
        // Home may appear on more than one node, so only the first is checked.
        rule.onAllNodesWithText("Home").onFirst().assertIsDisplayed()
    }

    @Test fun aDeviceThatCanPromptOpensLockedUntilThePromptSucceeds() {
        Lock.locked = true
        biometrics(true)
        launch()
        rule.onNodeWithText("QuaraVik is locked").assertIsDisplayed()
        // Nothing labelled Home renders while the lock screen is up.
        rule.onAllNodesWithText("Home").assertCountEquals(0)
        // The shadow completes the pending prompt with success, which must unlock the app to Home.
        rule.runOnIdle { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        rule.onAllNodesWithText("Home").onFirst().assertIsDisplayed()
    }
}
