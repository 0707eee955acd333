/*
 * Checks what MainActivity shows at launch: a promotion dialog fetched from a server, the
 * first-launch welcome overlay and its stored marker, and the About screen's links and back
 * handling. The StandInsRule lambda runs once per test and sets up the promotion server according
 * to the method name's prefix. Renaming a test therefore changes its setup. Outgoing links are
 * checked through Robolectric's record of started activities, so no browser opens.
 */
package com.syvatix.app

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import coil.Coil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /** Only tests named promotion… get the promotion; failedPromotionFetch… gets no server at all. */
    @get:Rule(order = 0)
    val servers = StandInsRule { test ->
        if (test.methodName.startsWith("failedPromotionFetch")) promotion.stop()
        else if (!test.methodName.startsWith("promotion")) promotion.setPromotion(null)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The dialog title serves as the marker for whether the promotion is on screen.
     */
    private val title = "Launch week: graded cards on-chain"

    /**
     * Takes the next recorded started activity and asserts it is a VIEW intent. Returns null when
     * nothing was started. Each call consumes one intent, so repeated calls see successive
     * launches.
     */
    private fun startedUrl(): String? = shadowOf(compose.activity).nextStartedActivity?.let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        it.dataString
    }

    private fun assertNoPromotion() {
        compose.waitForText("Slab Scout")
        // Checks 20 times about 100ms apart, so a dialog that arrives late, after the shell has
        // appeared, still fails the test.
        repeat(20) { Thread.sleep(100); compose.waitForIdle(); assertFalse(compose.hasTextNow(title)) }
    }

    private fun openAbout() {
        compose.click("Vault")
        compose.click("About SyvaTix")
        compose.waitForText("About & attribution")
    }

    @Test
    fun promotionShowsTitleTextAndBannerOverTheShell() {
        compose.waitForText(title)
        assertTrue(compose.hasTextNow("Zero marketplace fees during launch week", substring = true))
        assertTrue(compose.hasTextNow("Slab Scout"))
        // Waiting for the banner's URL in Coil's memory cache shows the image was actually loaded,
        // not just the text.
        val cache = Coil.imageLoader(compose.activity).memoryCache!!
        compose.waitUntil(15_000) { cache.keys.any { it.key.endsWith("/promotion/banner.png") } }
    }

    @Test
    fun promotionCtaOpensItsHttpsLinkAndCloses() {
        compose.click("Learn more")
        assertEquals("https://example.com/launch", startedUrl())
        compose.waitForNoText(title)
    }

    @Test
    fun promotionNotNowClosesWithoutOpeningAnything() {
        compose.click("Not now")
        compose.waitForNoText(title)
        assertNull(startedUrl())
        assertTrue(compose.hasTextNow("Slab Scout"))
    }

    @Test
    fun noPromotionShowsNoDialog() = assertNoPromotion()

    @Test
    fun failedPromotionFetchShowsNoDialog() = assertNoPromotion()

    @Test
    fun welcomePlaysOnFirstLaunchOnlyAndKeepsItsMarker() {
        val markers = WelcomeMarkerStore(compose.activity)
        val clock = compose.mainClock
        // With autoAdvance off, the compose clock moves only when the loop below advances it frame
        // by frame.
        clock.autoAdvance = false
        val start = clock.currentTime
        // The marker is written only once the overlay's whole timeline has run on the compose clock.
        compose.waitUntil(15_000) { clock.advanceTimeByFrame(); runBlocking { markers.readOnce() } }
        // The marker may not appear before the full timeline has passed on the compose clock.
        assertTrue(clock.currentTime - start >= WELCOME_DURATION_MS)
        // Recreating the activity stands for a second launch that reads the same stored marker.
        compose.activityRule.scenario.recreate()
        clock.autoAdvance = true
        val again = clock.currentTime
        compose.waitForText("Slab Scout")
        compose.waitForIdle()
        // A replayed overlay would keep the app busy, and the clock running, for the whole timeline.
        assertTrue(clock.currentTime - again < WELCOME_DURATION_MS)
        assertTrue(runBlocking { markers.readOnce() })
    }

    @Test
    fun aboutLinksOpenTheBrowser() {
        openAbout()
        listOf(
            "CardsCrypto marketplace" to "https://cardscrypto.com/",
            "Partner page" to "https://partner.example/",
            "Built by @sample_maker" to "https://x.com/sample_maker",
        ).forEach { (label, url) ->
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
            // Each label is scrolled into view first, because the About content can extend below
            // the visible area.
            compose.click(label)
            assertEquals(url, startedUrl())
        }
        // The About screen is still shown after the links are opened, so opening them does not
        // close it.
        assertTrue(compose.hasTextNow("About & attribution"))
    }

    @Test
    fun systemBackAndTheTopBarArrowCloseAbout() {
        openAbout()
        // The dispatcher is called on the UI thread, as a system back press would be.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForNoText("About & attribution")
        openAbout()
        // "Go back" is the top bar arrow's content description.
        compose.click("Go back")
        compose.waitForNoText("About & attribution")
        assertTrue(compose.hasTextNow("About SyvaTix"))
    }
}
