/*
 * Tests the Market tab grid through MainActivity against StandInsRule's listings. It covers
 * rendering and opening a card, sort and filter chips, filters surviving a tab switch, paging, and
 * the error-and-retry path. Card titles act as markers for which listings the grid holds at a
 * given moment.
 */
package com.syvatix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Market tab: the grid, its filters, the next page, the error path and opening a card. */
@RunWith(RobolectricTestRunner::class)
class MarketTest {
    @get:Rule(order = 0)
    val standIns = StandInsRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val pikachu = "1999 Pokemon Base Set Pikachu Red Cheeks"
    private val lebron = "2003 Topps Chrome LeBron James Rookie"
    /**
     * Requires both index scrolling and a vertical scroll range, so only the vertically scrolling
     * grid matches and not a horizontal scroller.
     */
    private val grid = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    @Test
    fun gridShowsCardsAndOpensDetail() {
        compose.waitForText(pikachu)
        compose.waitForText("125.00 USDC")
        compose.waitForText("CGC 9.5")
        compose.click(pikachu)
        compose.waitForText("Population")
        compose.click("Back")
        compose.waitForText("Price ↑")
    }

    @Test
    fun sortCategoryAndMaxPriceChangeTheGrid() {
        compose.waitForText(pikachu)
        // Sorting by descending price brings the dearest card onto the first page and pushes the
        // Pikachu card off it.
        compose.click("Price ↓")
        compose.waitForText(lebron)
        assertFalse(compose.hasTextNow(pikachu))

        // The price cap removes that dearest card from the grid.
        compose.click("Under $500")
        compose.waitForNoText(lebron)
        compose.waitForText("2017 Panini Prizm Patrick Mahomes Rookie")

        compose.click("Football")
        compose.waitForNoText("2009 Topps Stephen Curry Rookie")
        compose.waitForText("2017 Panini Prizm Patrick Mahomes Rookie")
        // The filters are hoisted: they survive a tab switch.
        compose.click("Search")
        compose.click("Market")
        compose.waitForText("2017 Panini Prizm Patrick Mahomes Rookie")
        assertFalse(compose.hasTextNow("1999 Pokemon Base Set Pikachu Red Cheeks"))
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        compose.waitForText(pikachu)
        // The first page holds 8 of the 9 listed cards; the dearest comes with the second.
        compose.onNode(grid).performScrollToIndex(7)
        compose.waitUntil(15_000) {
            compose.onNode(grid).performScrollToIndex(8)
            compose.hasTextNow(lebron)
        }
    }

    @Test
    fun failedLoadShowsErrorAndRetry() {
        compose.waitForText(pikachu)
        // The servers stop before the sort changes, so the fresh load fails. The retry after
        // restarting must then show cards again.
        standIns.stop()
        compose.click("Newest")
        compose.waitForText("Can't reach the marketplace", substring = true)
        standIns.start()
        compose.click("Retry")
        compose.waitForText(lebron)
    }
}
