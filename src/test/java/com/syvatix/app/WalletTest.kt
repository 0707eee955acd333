/*
 * Drives the Vault tab against the servers and a wallet whose behaviour the System property
 * mwa.wallet switches to absent or declining. Each test checks what the screen shows in that case,
 * and one checks that the connection state outlives activity recreation.
 */
package com.syvatix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Vault tab: connect, balances, listed cards, disconnect, and the wallet's failure paths. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule(order = 0)
    val standIns = StandInsRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun connectShowsBalancesAndListingsAndSurvivesRestart() {
        compose.click("Vault")
        compose.click("Connect wallet")
        // The connected address, shortened to its first and last four characters, followed by the
        // SOL and token balances.
        compose.waitForText("9C6h…Jtpj")
        compose.waitForText("2.5")
        compose.waitForText("125.5")
        compose.waitForText("1999 Pokemon Base Set Pikachu Red Cheeks")
        compose.waitForText("2003 Topps Chrome LeBron James Rookie")
        // The unlisted card of this wallet is not among its listings.
        assertFalse(compose.hasTextNow("1999 Pokemon Base Set Mewtwo Holo"))

        // Recreating the activity checks that the connection is restored, and after the disconnect
        // below, that it stays gone.
        compose.activityRule.scenario.recreate()
        compose.click("Vault")
        compose.waitForText("9C6h…Jtpj")
        compose.click("Disconnect wallet")
        compose.waitForText("Connect wallet")
        compose.activityRule.scenario.recreate()
        compose.click("Vault")
        compose.waitForText("Connect wallet")
    }

    @Test
    fun missingWalletShowsInstallGuidance() {
        // StandInsRule clears this property after the test, so it does not carry over into other
        // tests.
        System.setProperty("mwa.wallet", "absent")
        compose.click("Vault")
        compose.click("Connect wallet")
        compose.waitForText("No compatible wallet found. Install a Solana Mobile wallet to continue.")
    }

    @Test
    fun declinedConnectReturnsToGateWithoutError() {
        System.setProperty("mwa.wallet", "decline")
        compose.click("Vault")
        compose.click("Connect wallet")
        compose.waitForText("Connect wallet")
        compose.waitForIdle()
        // A decline returns to the gate with no rejection text shown.
        assertFalse(compose.hasTextNow("rejected", substring = true))
        assertFalse(compose.hasTextNow("9C6h…Jtpj"))
    }

    @Test
    fun listingsErrorOffersRetry() {
        compose.click("Vault")
        // The servers stop after the tab opens but before connecting, so loading the listings
        // fails; start() brings up fresh servers for Retry.
        standIns.stop()
        compose.click("Connect wallet")
        compose.waitForText("Can't reach the marketplace", substring = true)
        standIns.start()
        compose.click("Retry")
        compose.waitForText("1999 Pokemon Base Set Pikachu Red Cheeks")
    }
}
