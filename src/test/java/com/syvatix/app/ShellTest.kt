/*
 * Launches MainActivity with the servers up and checks that the shell's heading and all four tab
 * labels appear.
 */
package com.syvatix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule(order = 0)
    val standIns = StandInsRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsShellWithFourTabs() {
        // Waiting on the heading first lets the first composition finish before all the tab labels
        // are checked at once.
        compose.waitForText("Slab Scout")
        listOf("Market", "Search", "Watchlist", "Vault").forEach { assertTrue(it, compose.hasTextNow(it)) }
    }
}
