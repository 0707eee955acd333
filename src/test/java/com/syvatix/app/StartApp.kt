package com.syvatix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not part of the test run): starts the stand-ins of stubs/, launches
 * MainActivity under Robolectric pointed at them and prints what the screen shows. System property
 * "clicks" lists labels to tap, separated by ';', printing the screen after each; an entry
 * "field=text" types text into the text field showing that label or hint and presses its
 * keyboard action.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0)
    val standIns = StandInsRule {}

    @get:Rule(order = 1)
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
            val (field, text) = label.split('=', limit = 2).let { it[0].trim() to it.getOrNull(1) }
            if (text == null) {
                // A node below the fold of a scrolling column is scrolled into view first.
                runCatching { compose.scrollToAndClick(field) }.onFailure { compose.click(field) }
            } else {
                compose.onAllNodes(hasSetTextAction() and hasText(field, substring = true)).onFirst().performTextInput(text)
                compose.waitForIdle()
                // The hint is gone once text is in, so the field is found again by that text.
                runCatching { compose.onAllNodes(hasSetTextAction() and hasText(text)).onFirst().performImeAction() }.onFailure { println("  (no keyboard action: ${it.message?.lines()?.first()})") }
            }
            show("after tapping \"${label.trim()}\"", "screen-${i + 1}")
        }
    }
}
