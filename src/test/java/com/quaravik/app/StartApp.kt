package com.quaravik.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.quaravik.stub.StandInServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the stand-in server with the account parent /
 * guard-pass-1, then MainActivity under Robolectric, the Android host here, as on a clean install.
 * It saves the first screen, signs in at the stand-in as a user would, and saves the home screen,
 * in target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : ServerTest() {
    @Test fun start() {
        // The account matches the username and password typed below.
        serve(StandInServer("parent", "guard-pass-1"))
        // Neither configured nor signed in, as on a clean install.
        val app = launch(signedIn = false, configured = false)
        shot(app, "first-screen")
        // "server.example" is the address field's placeholder text.
        rule.onNodeWithText("server.example").performTextReplacement(server.address)
        rule.onNodeWithText("Connect").performClick()
        rule.onNodeWithText("Username").performTextInput("parent")
        rule.onNodeWithText("Password").performTextInput("guard-pass-1")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Home")
        shot(app, "home")
    }

    private fun shot(app: ActivityScenario<MainActivity>, name: String) {
        // Waits for Compose to settle so the captured frame is complete.
        rule.waitForIdle()
        app.onActivity { activity ->
            val v = activity.window.decorView
            // Drawing to a Canvas yields real pixels only under the NATIVE graphics mode set on
            // the class.
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            // Creates target/start/ on first use.
            val out = File("target/start/$name.png").apply { parentFile.mkdirs() }
            out.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        }
    }
}
