package com.quaravik.app

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quaravik.stub.StandInServer
import org.junit.After
import org.junit.Rule
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * Robolectric gives a wrap-content dialog window the whole display unless told otherwise; measured
 * at two widths each pass, a text field in it never lets Compose get idle. pom.xml's argLine sets
 * this too, but an earlier test of the same run can lose it, so each launch sets it again.
 */
fun dialogsGetTheirRequestedSize() { System.setProperty("robolectric.windowManager.useRequestedSize", "true") }

/** Runs MainActivity against the stand-in server, on a device without biometric hardware. */
abstract class ServerTest {
    /**
     * An empty rule, because launch starts MainActivity itself after setting up the session.
     */
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var server: StandInServer
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    fun serve(s: StandInServer = StandInServer("parent", "guard-pass-1")): StandInServer {
        server = s.start()
        return server
    }

    /** Starts the app pointed at the stand-in (unless not [configured]); signed in unless [signedIn] is false. */
    fun launch(signedIn: Boolean = true, route: String? = null, configured: Boolean = true): ActivityScenario<MainActivity> {
        if (!::server.isInitialized) serve()
        dialogsGetTheirRequestedSize()
        Session.init(ctx)
        // The test's effect dispatcher resumes the screens' coroutines on the network thread, where
        // a device would resume them on the main thread: let navigation run there too.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
        // The client and catalogs cache outlive a test. Resetting them stops a call from reaching
        // an earlier test's server.
        Api.resetClient(); Api.catalogsCache = null
        // Without biometric hardware the lock lets a signed-in session straight through.
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        if (configured) Session.server = server.address
        // Storing the server's tokens signs in without going through the sign-in screen.
        if (signedIn) server.tokens().let { storeTokens(it) }
        // A null route opens the app's start screen.
        return ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("hg_route", route))
    }

    /** Waits for the app's network calls to show [text]. */
    fun waitFor(text: String, substring: Boolean = false) =
        try {
            rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            // On a timeout the whole semantics tree is printed, to show what was on screen
            // instead.
            throw AssertionError("\"$text\" not shown; the screen holds:\n" + rule.onAllNodes(isRoot())[0].printToString(), e)
        }

    @After fun stopServer() {
        // Restores the default executor so later tests do not run main-thread work inline.
        ArchTaskExecutor.getInstance().setDelegate(null)
        if (::server.isInitialized) server.stop()
    }
}
