/*
 * Drives the card detail screen end to end through MainActivity. StandInsRule has order 0, so the
 * servers are running before the compose rule (order 1) launches the activity. Each test opens the
 * same listing from the Market grid by its title and acts through the UI. It then checks both the
 * visible text and the backend's record of owners and offer buyers. Wallet behaviour is set
 * through the "mwa.wallet" system property, and network failure by stopping and restarting the
 * servers mid-test. openCard must run before buyFromSheet or typeOffer.
 */
package com.syvatix.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The card detail, opened from the Market tab, against fresh stand-ins and the stand-in wallet. */
@RunWith(RobolectricTestRunner::class)
class CardDetailTest {
    /**
     * CARD is the listing id the backend is queried with; NAME is the title that identifies the
     * same listing on screen. WALLET is the public key expected as the buyer.
     */
    private companion object {
        const val WALLET = "9C6hybhQ6Aycep9jaUnP6uL9ZYvDjUp1aSkFWPUFJtpj"
        const val CARD = "cc-1011"
        const val NAME = "2017 Panini Prizm Patrick Mahomes Rookie"
    }

    @get:Rule(order = 0)
    val servers = StandInsRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for the "Listed " substring, which only the detail shows, so later steps never run
     * against the grid.
     */
    private fun openCard() {
        compose.click(NAME)
        compose.waitForText("Listed ", substring = true)
    }

    /** Waits until a buy or offer started from the sheet has left Signing and Broadcasting. */
    private fun waitForExecution() {
        // The sheet's button has to disappear first; otherwise the next wait could pass before
        // signing had even started.
        compose.waitForNoText("Continue with wallet")
        // Passes only once neither progress label is on screen, with a limit of 15 seconds.
        compose.waitUntil(15_000) {
            !compose.hasTextNow("Waiting for your wallet…") && !compose.hasTextNow("Broadcasting transaction…")
        }
    }

    private fun buyFromSheet() {
        // Scrolling first matters because the button can sit below the visible area of the detail.
        compose.scrollToAndClick("Buy with wallet")
        compose.click("Continue with wallet")
    }

    private fun typeOffer(amount: String) {
        compose.scrollToAndClick("Make Offer")
        compose.waitForText("Your offer in USDC")
        // The offer field is found as the only node with a set-text action, not by its label.
        compose.onNode(hasSetTextAction()).performTextInput(amount)
    }

    @Test
    fun detailShowsCardFactsAndBackCloses() {
        openCard()
        compose.waitForText("0 offers") // the offers arrive after the listing
        // Each entry is passed as the assertion message, so a failure names the missing text.
        listOf(NAME, "BGS 9.5", "Panini Prizm", "2017", "BGS grade 1477 of 12034 total", "289.99 USDC",
            "Listed May 20, 2025", "0 offers", "Buy with wallet", "Make Offer")
            .forEach { assertTrue(it, compose.hasTextNow(it)) }

        compose.click("Back")
        // Waiting for "Listed " to vanish confirms that the detail has closed before the shell
        // title is checked.
        compose.waitForNoText("Listed ", substring = true)
        compose.waitForText("Slab Scout")
    }

    @Test
    fun failedOffersRequestStillLoadsTheCardWithoutACount() {
        // Calls loadCardDetails directly instead of through the UI. The count starts at 0, so the
        // null it holds afterwards shows that the loader cleared it when the offers request
        // failed.
        servers.standIns.backend.takeOffersDown(CARD)
        val card = mutableStateOf<CcCardDetail?>(null)
        val count = mutableStateOf<Int?>(0)
        // runBlocking waits until loadCardDetails, running inside coroutineScope, has finished
        // before anything is asserted.
        val offers = runBlocking {
            coroutineScope { loadCardDetails(CARD, card, mutableStateOf(null), mutableStateOf(null), mutableStateOf(emptyList()), count) }
        }
        assertTrue(offers.isFailure)
        assertEquals(NAME, card.value?.name)
        assertNull(count.value)
    }

    @Test
    fun buyEndsInSuccessAndWalletOwnsCard() {
        openCard()
        buyFromSheet()
        compose.waitForText("Purchase complete")
        assertEquals(WALLET, servers.standIns.backend.ownerOf(CARD))
    }

    @Test
    fun offerEndsInSuccessAndShowsInOffersList() {
        openCard()
        typeOffer("50")
        compose.click("Continue with wallet")
        compose.waitForText("Offer placed")
        // Exactly one buyer, the test wallet, must be recorded for the card.
        assertEquals(listOf(WALLET), servers.standIns.backend.offerBuyers(CARD))

        compose.scrollToAndClick("1 offer")
        compose.waitForText("50.00 USDC")
        assertTrue(compose.hasTextNow("open"))
        // The buyer appears shortened through shortAddress, so it is matched as a substring.
        assertTrue(compose.hasTextNow(shortAddress(WALLET), substring = true))
    }

    @Test
    fun failedOfferRetriedOnceRecordsTheTypedAmount() {
        openCard()
        typeOffer("210.25")
        // The servers stop after the amount is typed but before submitting, so the submission
        // itself fails. Restarting before "Retry once" lets the retry succeed, and "210.25 USDC"
        // in the list shows the typed amount was kept.
        servers.stop()
        compose.click("Continue with wallet")
        compose.waitForText("Can't reach the marketplace", substring = true)
        servers.start()
        compose.scrollToAndClick("Retry once")
        compose.waitForText("Offer placed")
        compose.scrollToAndClick("1 offer")
        compose.waitForText("210.25 USDC")
    }

    @Test
    fun declinedSignatureReturnsToIdleWithoutError() {
        // The wallet is connected first under default behaviour, so setting "decline" afterwards
        // refuses only the signature. In the next test, decline is set before any connect, so the
        // connect itself is refused.
        compose.click("Vault")
        compose.click("Connect wallet")
        compose.waitForNoText("Connect wallet")
        System.setProperty("mwa.wallet", "decline")
        compose.click("Market")
        openCard()
        buyFromSheet()
        waitForExecution()
        assertFalse(compose.hasTextNow("Purchase complete"))
        assertFalse(compose.hasTextNow("rejected", substring = true))
        assertFalse(compose.hasTextNow("Retry once"))
        // The card's owner must not have changed to the test wallet, showing that no purchase went
        // through.
        assertNotEquals(WALLET, servers.standIns.backend.ownerOf(CARD))
    }

    @Test
    fun declinedConnectReturnsToIdleWithoutError() {
        System.setProperty("mwa.wallet", "decline")
        openCard()
        buyFromSheet()
        waitForExecution()
        assertFalse(compose.hasTextNow("Purchase complete"))
        assertFalse(compose.hasTextNow("rejected", substring = true))
        assertNotEquals(WALLET, servers.standIns.backend.ownerOf(CARD))
    }

    @Test
    fun changedPriceShowsNoticeAndBuysAtNewPrice() {
        openCard()
        // The price changes on the backend after the detail has loaded, so the buy starts at the
        // old 289.99.
        servers.standIns.backend.setListingPrice(CARD, 300.0)
        buyFromSheet()
        compose.waitForText("The price changed to 300.00 USDC.")
        // The detail reloads its listing, which now shows the new price.
        compose.waitForText("300.00 USDC")
        assertFalse(compose.hasTextNow("Purchase complete"))

        // The retry button's label carries the new price, formatted with two decimals.
        compose.scrollToAndClick("Buy at 300.00 USDC")
        compose.waitForText("Purchase complete")
        assertEquals(WALLET, servers.standIns.backend.ownerOf(CARD))
    }

    @Test
    fun bookmarkAddsCardToWatchlist() {
        openCard()
        compose.click("Add to watchlist")
        compose.waitForText("Remove from watchlist")
        compose.click("Back")
        compose.click("Watchlist")
        // This wait shows the Watchlist view has replaced the shell's title before the saved
        // card's name is checked.
        compose.waitForNoText("Slab Scout")
        compose.waitForText(NAME)
        assertFalse(compose.hasTextNow("Nothing saved yet"))
    }
}
