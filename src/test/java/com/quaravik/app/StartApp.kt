package com.quaravik.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): runs MainActivity under Robolectric, the Android host here,
 * and saves a screenshot of the first screen to target/start/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val out = File("target/start/first-screen.png").apply { parentFile.mkdirs() }
        out.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: ${out.absolutePath}")
    }
}
