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
import androidx.compose.ui.test.performScrollTo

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

/** Like click, for a node below the fold of a scrolling column: scrolls it into view first. */
fun ComposeTestRule.scrollToAndClick(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).onFirst().performScrollTo().performClick()
    waitForIdle()
}
