package com.syvatix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.syvatix.stubs.StandIns
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not part of the test run): starts the stand-ins of stubs/, launches
 * MainActivity under Robolectric pointed at them and prints what the screen shows. System property
 * "clicks" lists labels to tap, separated by ';', printing the screen after each; "type" gives
 * text for the focused-less text field on the current screen ("label=text").
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        private lateinit var standIns: StandIns

        @JvmStatic @BeforeClass fun startStandIns() { standIns = StandIns.startAll() }

        @JvmStatic @AfterClass fun stopStandIns() = standIns.stop()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun settle() {
        repeat(15) { Thread.sleep(100); compose.waitForIdle() }
    }

    private fun show(title: String, shot: String) {
        settle()
        println("=== $title ===")
        compose.screenTexts().forEach { println("  $it") }
        val dir = System.getProperty("screenshot.dir") ?: return
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { root.draw(Canvas(bitmap)) }
        val file = File(dir, "$shot.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (screenshot: $file)")
    }

    @Test
    fun start() {
        compose.waitForText("Market")
        // Lets the welcome animation run out on a first launch.
        compose.mainClock.advanceTimeBy(WELCOME_DURATION_MS + 500)
        show("first screen", "screen-0")
        System.getProperty("clicks").orEmpty().split(';').filter { it.isNotBlank() }.forEachIndexed { i, label ->
            compose.click(label.trim())
            show("after tapping \"${label.trim()}\"", "screen-${i + 1}")
        }
    }
}
