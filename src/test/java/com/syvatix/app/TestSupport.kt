package com.syvatix.app

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.syvatix.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Waits until a node with this text (or content description) exists, in any window. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    try {
        waitUntil(timeoutMs) { hasTextNow(text, substring) }
    } catch (e: Throwable) {
        throw AssertionError("\"$text\" not shown; the screen shows ${screenTexts()}", e)
    }
}

fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
}

fun ComposeTestRule.hasTextNow(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()

/** Waits for the text, then clicks the first node that shows it. */
fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).onFirst().performClick()
    waitForIdle()
}

/** Every text and content description on screen, window by window, in reading order. */
fun ComposeTestRule.screenTexts(): List<String> {
    fun walk(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += "«${it.text}»" }
        node.children.forEach { walk(it, out) }
    }
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
        mutableListOf<String>().also { walk(root, it) }
    }
}

/** Like click, for a node below the fold of a scrolling column: scrolls it into view first. */
fun ComposeTestRule.scrollToAndClick(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).onFirst().performScrollTo().performClick()
    waitForIdle()
}

/**
 * Per test: clears the app's DataStore (watchlist, welcome marker: its instance outlives a test),
 * starts the stand-ins of stubs/ and runs setUp on them (by default the launch promotion is off,
 * so that its dialog does not cover the screen), then stops them and resets the stand-in wallet
 * to present. Give it order = 0, so that it runs before the compose rule launches the activity.
 */
class StandInsRule(private val setUp: StandIns.(Description) -> Unit = { promotion.setPromotion(null) }) : TestRule {
    lateinit var standIns: StandIns
    private var running = false

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            runBlocking { ApplicationProvider.getApplicationContext<android.content.Context>().syvaTixDataStore.edit { it.clear() } }
            start()
            standIns.setUp(description)
            applyWritesFromTheMainLooper
            Snapshot.sendApplyNotifications()
            try {
                base.evaluate()
            } finally {
                stop()
                System.clearProperty("mwa.wallet")
                // Runs what the test left posted to the main looper before Robolectric drops it: a
                // dropped AndroidUiDispatcher callback would stall Compose for the rest of the JVM.
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }

    companion object {
        /**
         * Compose's own applier of state writes posts through one AndroidUiDispatcher per JVM; once
         * Robolectric drops such a post with a test's main looper (work still in flight when the test
         * ended), it never applies writes again and Compose never gets idle. So every write also
         * posts its apply to the main looper of the test that runs, once registered for the JVM.
         */
        private val applyWritesFromTheMainLooper by lazy {
            Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
        }
    }

    /** Starts fresh stand-ins, which the app then reaches. */
    fun start() {
        standIns = StandIns.startAll()
        running = true
    }

    /** Stops the stand-ins; the app's calls then fail as with the servers down. */
    fun stop() {
        if (running) standIns.stop()
        running = false
    }
}
