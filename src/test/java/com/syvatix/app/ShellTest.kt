package com.syvatix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.syvatix.stubs.StandIns
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    companion object {
        private lateinit var standIns: StandIns

        @JvmStatic @BeforeClass fun startStandIns() { standIns = StandIns.startAll() }

        @JvmStatic @AfterClass fun stopStandIns() = standIns.stop()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsShellWithFourTabs() {
        compose.waitForText("Slab Scout")
        listOf("Market", "Search", "Watchlist", "Vault").forEach { assertTrue(it, compose.hasTextNow(it)) }
        println(compose.screenTexts())
    }
}
