package com.syvatix.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.syvatix.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** Waits until a node with this text (or content description) exists, in any window. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) {
        onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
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

/**
 * Per test: clears the app's DataStore (watchlist, welcome marker) and starts the stand-ins, then
 * stops them. Give it order = 0 so it runs before the compose rule launches the activity; setUp
 * runs before the launch too (e.g. promotion.setPromotion(null)). A test may replace [standIns].
 */
class StandInsRule(private val setUp: StandIns.(Description) -> Unit = {}) : TestRule {
    lateinit var standIns: StandIns

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            runBlocking { ApplicationProvider.getApplicationContext<android.content.Context>().syvaTixDataStore.edit { it.clear() } }
            standIns = StandIns.startAll().apply { setUp(description) }
            try { base.evaluate() } finally { runCatching { standIns.stop() } }
        }
    }
}
