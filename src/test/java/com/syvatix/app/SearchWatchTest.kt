/*
 * Drives MainActivity through the Search and Watchlist tabs against servers that StandInsRule
 * starts fresh for each test, and checks the rows, match labels, empty states and errors the
 * screen shows. The search helper goes through the UI, while watch writes straight to a
 * WatchlistStore before the tab is opened. Stopping and restarting the servers mid-test makes the
 * marketplace unreachable and then exercises the Retry path.
 */
package com.syvatix.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchWatchTest {
    @get:Rule(order = 0)
    val servers = StandInsRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val charizard = "1999 Pokemon Base Set Charizard Holo"
    private val mewtwo = "1999 Pokemon Base Set Mewtwo Holo"
    private val ohtani = "2018 Topps Update Shohei Ohtani Rookie"
    /**
     * A getter, so each read builds a new WatchlistStore on the current activity.
     */
    private val store get() = WatchlistStore(compose.activity)

    private fun search(query: String) {
        compose.click("Search")
        // onNode needs exactly one editable field on screen; the query replaces any earlier text,
        // and the keyboard action then submits it.
        compose.onNode(hasSetTextAction()).run { performTextReplacement(query); performImeAction() }
        compose.waitForIdle()
    }

    private fun watch(vararg cards: Pair<String, String>) = runBlocking {
        // Toggled in reverse because the watchlist test expects rows in argument order, so the
        // screen lists the latest toggle first; each card starts unsaved, since the rule clears
        // the DataStore.
        cards.reversed().forEach { (id, name) -> store.toggle(WatchedCard(id, "", name, null, null, null, null, 0)) }
    }

    @Test
    fun nameSubstringListsRowsWithGradeChipImagePriceAndMatchLabel() {
        // A lower-case query matches "Base Set" names, so the name match ignores case.
        search("base set")
        compose.waitForText(charizard)
        listOf("Name match", "CGC 9.5", "125.00 USDC", "PSA 9", "1150.00 USDC", "Graded card photo: $charizard")
            .forEach { assertTrue(it, compose.hasTextNow(it)) }
        // Mewtwo sits below the first rows, so the list is scrolled to it before its grade and its
        // no-listing text are checked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(mewtwo))
        assertTrue(compose.hasTextNow("BGS 9.5") && compose.hasTextNow("No active listing"))
    }

    @Test
    fun exactMintAndGradingIdEachFindTheirCard() {
        search("75DMcAjRMvWXARJLPgdLZ7CkMKek6SKnHeaHroYpjoDJ")
        // Waiting on the match label, "Mint" here and "Grading ID" below, shows that this query's
        // results have landed before checking which card is absent.
        compose.waitForText("Mint")
        assertTrue(compose.hasTextNow(charizard))
        assertFalse(compose.hasTextNow(mewtwo))
        search("60218854")
        compose.waitForText("Grading ID")
        assertTrue(compose.hasTextNow(mewtwo))
        assertFalse(compose.hasTextNow(charizard))
    }

    @Test
    fun queryWithoutMatchesSaysNoResults() {
        search("zzz")
        compose.waitForText("No results for “zzz”")
    }

    @Test
    fun failedSearchShowsErrorAndRetryRunsItAgain() {
        // Stopping before the search makes its request fail; start() brings up fresh servers,
        // which Retry then reaches.
        servers.stop()
        search("ohtani")
        compose.waitForText("Can't reach the marketplace", substring = true)
        servers.start()
        compose.click("Retry")
        compose.waitForText(ohtani)
    }

    @Test
    fun clearingTheQueryAfterResultsShowsTheHintAgain() {
        search("ohtani rookie")
        compose.waitForText(ohtani)
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.waitForText("Find graded cards by name substring", substring = true)
        assertFalse(compose.hasTextNow(ohtani))
    }

    @Test
    fun blankQueryNeverReachesTheNetwork() {
        servers.stop()
        search("   ")
        assertTrue(compose.hasTextNow("Find graded cards by name substring", substring = true))
        assertFalse(compose.hasTextNow("Searching…") || compose.hasTextNow("Retry"))
    }

    @Test
    fun tappingAResultOpensTheCard() {
        search("ohtani")
        compose.click(ohtani)
        compose.waitForText("Graded card photo, front: $ohtani")
    }

    @Test
    fun watchlistShowsLivePriceAndOfferCountOfEachSavedCard() {
        watch("cc-1001" to charizard, "cc-1003" to mewtwo, "cc-1006" to ohtani)
        compose.click("Watchlist")
        compose.waitForText("2 offers")
        compose.waitForText("1 offer")
        assertTrue(compose.hasTextNow("1150.00 USDC"))
        // Card names start with their year, so keeping texts that begin with "19" or "20" leaves
        // only the titles, in screen order.
        assertEquals(listOf(charizard, mewtwo, ohtani), compose.screenTexts().filter { it.startsWith("19") || it.startsWith("20") })
    }

    @Test
    fun pullToRefreshFetchesTheNewPrice() {
        watch("cc-1001" to charizard)
        compose.click("Watchlist")
        compose.waitForText("1150.00 USDC")
        servers.standIns.backend.setListingPrice("cc-1001", 999.0)
        // A short downward swipe on the scrolling list triggers pull-to-refresh; the price changed
        // on the backend only shows if the list refetches.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown(endY = top + 400f, durationMillis = 500) }
        compose.waitForText("999.00 USDC")
    }

    @Test
    fun removeDropsTheRowAndLeavesTheEmptyState() {
        watch("cc-1006" to ohtani)
        compose.click("Watchlist")
        compose.click("Remove $ohtani from watchlist")
        compose.waitForText("Nothing saved yet")
        // The row disappearing is not enough; readOnce confirms that the removal reached the
        // store.
        assertEquals(emptyList<WatchedCard>(), runBlocking { store.readOnce() })
    }

    @Test
    fun togglesRunTogetherKeepEveryCard() {
        // Read once so all three coroutines share one WatchlistStore, rather than each getting its
        // own from the getter.
        val store = store
        // Dispatchers.Default runs the toggles in parallel and runBlocking waits for all three, so
        // a lost read-modify-write would drop an id from the set.
        runBlocking(Dispatchers.Default) {
            listOf("cc-1001" to charizard, "cc-1003" to mewtwo, "cc-1006" to ohtani).forEach { (id, name) ->
                launch { store.toggle(WatchedCard(id, "", name, null, null, null, null, 0)) }
            }
        }
        assertEquals(setOf("cc-1001", "cc-1003", "cc-1006"), runBlocking { store.readOnce() }.map { it.cardId }.toSet())
    }

    @Test
    fun emptyWatchlistShowsHowToSave() {
        compose.click("Watchlist")
        compose.waitForText("Nothing saved yet")
        assertTrue(compose.hasTextNow("Tap the bookmark on any card", substring = true))
    }

    @Test
    fun unreachableBackendShowsWatchlistErrorWithRetry() {
        watch("cc-1001" to charizard)
        servers.stop()
        compose.click("Watchlist")
        compose.waitForText("Can't reach the marketplace", substring = true)
        servers.start()
        compose.click("Retry")
        compose.waitForText("1150.00 USDC")
    }

    @Test
    fun tappingAWatchedCardOpensIt() {
        watch("cc-1003" to mewtwo)
        compose.click("Watchlist")
        compose.click(mewtwo)
        compose.waitForText("Graded card photo, front: $mewtwo")
    }
}
