/*
 * Calls the app's own CcApiClient and SolanaBalanceRpc, without the UI, against servers that
 * StandInsRule starts fresh for each test, so every test sees the same starting catalogue. It
 * covers listing filters, sorting and paging, card lookups and errors, the build-sign-broadcast
 * flow for offers and buys, and JSON-RPC balances. apiError and signSlotZero are helpers shared by
 * the error and signing checks.
 */
package com.syvatix.app

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own CcApiClient and SolanaBalanceRpc against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    @get:Rule
    val standIns = StandInsRule()

    /**
     * Owner of cc-1002 and cc-1007 here, and holder of the balances read in balancesOverJsonRpc.
     */
    private val standInWallet = "9C6hybhQ6Aycep9jaUnP6uL9ZYvDjUp1aSkFWPUFJtpj"

    private fun apiError(block: suspend () -> Unit): CcApiError = runBlocking {
        try {
            block()
            fail("expected a CcApiError")
            // Kotlin does not see fail as throwing, so error() gives this branch type Nothing; the
            // AssertionError from fail is not a CcApiError, so it passes straight out.
            error("unreachable")
        } catch (e: CcApiError) {
            e
        }
    }

    @Test
    fun marketplaceFiltersSortsAndPages() = runBlocking {
        val listed = CcApiClient.marketplace()
        assertEquals(9, listed.findTotal)
        val prices = listed.items.map { it.listing!!.price!! }
        assertEquals(prices.sorted(), prices)
        val desc = CcApiClient.marketplace(orderBy = "listedPriceDesc").items.map { it.listing!!.price!! }
        assertEquals(prices.sortedDescending(), desc)
        // listPriceMax counts hundredths, so 50_000 caps prices at 500.0.
        assertTrue(CcApiClient.marketplace(listPriceMax = 50_000).items.all { it.listing!!.price!! <= 500.0 })

        assertEquals(listOf("cc-1002"), CcApiClient.marketplace(search = "PIKACHU").items.map { it.cardId })
        assertEquals(listOf("cc-1001"), CcApiClient.marketplace(search = "75DMcAjRMvWXARJLPgdLZ7CkMKek6SKnHeaHroYpjoDJ").items.map { it.cardId })
        // Search also finds cards that are not listed.
        assertEquals(listOf("cc-1006"), CcApiClient.marketplace(search = "24490618").items.map { it.cardId })
        assertEquals(setOf("cc-1002", "cc-1007"), CcApiClient.marketplace(ownerAddress = standInWallet).items.map { it.cardId }.toSet())

        val seen = mutableListOf<String>()
        // Pages of step 4 are followed through nextCursor until it is null; joined together, they
        // must equal the unpaged list in the same order, with no gaps or repeats.
        var page = CcApiClient.marketplace(step = 4)
        seen += page.items.map { it.cardId }
        while (page.nextCursor != null) {
            page = CcApiClient.marketplace(step = 4, cursor = page.nextCursor)
            seen += page.items.map { it.cardId }
        }
        assertEquals(listed.items.map { it.cardId }, seen)
    }

    @Test
    fun cardMarketAndOffersByMintOrCardId() = runBlocking {
        val byMint = CcApiClient.card("75DMcAjRMvWXARJLPgdLZ7CkMKek6SKnHeaHroYpjoDJ")
        // asOf differs between calls, so it is copied over before comparing; a mint and its card
        // id must return the same card.
        assertEquals(byMint, CcApiClient.card("cc-1001").copy(asOf = byMint.asOf))
        assertEquals(1150.0, CcApiClient.market("cc-1001").listing!!.price!!, 0.001)
        assertNull(CcApiClient.market("cc-1003").listing)
        assertEquals(2, CcApiClient.offers(byMint.mint).offers.size)
        val missing = apiError { CcApiClient.card("no-such-card") }
        assertEquals(404, missing.status)
        assertEquals("NOT_FOUND", missing.code)
    }

    private fun signSlotZero(transaction: ByteArray, key: PrivateKey): ByteArray {
        // Byte 0 holds the slot count and each signature takes 64 bytes, so with one slot the
        // message starts at 65 and the signature is written at offset 1.
        val message = transaction.copyOfRange(65, transaction.size)
        val signature = Signature.getInstance("Ed25519").run { initSign(key); update(message); sign() }
        return transaction.copyOf().also { signature.copyInto(it, 1) }
    }

    @Test
    fun broadcastRecordsOnlyAVerifiedSignature() = runBlocking {
        val buyer = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val stranger = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The X.509 encoding of an Ed25519 key ends with the raw 32-byte key, and the Base58 text
        // of that key is the wallet address.
        val wallet = Base58Codec.encode(buyer.public.encoded.takeLast(32).toByteArray())
        val offer = decodeTransactionBytes(CcApiClient.makeOfferBuild(wallet, "cc-1005", 500.0).transaction!!)

        val forged = android.util.Base64.encodeToString(signSlotZero(offer, stranger.private), android.util.Base64.NO_WRAP)
        // This transaction is signed by a key other than the wallet's, so broadcast must reject it
        // and record no offer.
        assertEquals("BAD_SIGNATURE", apiError { CcApiClient.broadcast(wallet, forged) }.code)
        assertEquals(0, CcApiClient.offers("cc-1005").offers.size)

        val signed = android.util.Base64.encodeToString(signSlotZero(offer, buyer.private), android.util.Base64.NO_WRAP)
        val result = CcApiClient.broadcast(wallet, signed)
        assertEquals(true, result.success)
        assertTrue(result.signature!!.isNotBlank())
        assertEquals(listOf(wallet), CcApiClient.offers("cc-1005").offers.map { it.buyerId })

        // A buy at a stale price fails with the current price attached; rebuilding at 610.0 and
        // broadcasting moves ownership, after which the card is no longer for sale.
        val changed = apiError { CcApiClient.buyBuild(wallet, "cc-1005", 500.0) }
        assertEquals("PRICE_CHANGED", changed.code)
        assertEquals(610.0, changed.currentPrice!!, 0.001)
        val buy = decodeTransactionBytes(CcApiClient.buyBuild(wallet, "cc-1005", 610.0).transaction!!)
        CcApiClient.broadcast(wallet, android.util.Base64.encodeToString(signSlotZero(buy, buyer.private), android.util.Base64.NO_WRAP))
        assertEquals(wallet, CcApiClient.market("cc-1005").owner!!.wallet)
        assertEquals("NOT_LISTED", apiError { CcApiClient.buyBuild(wallet, "cc-1005", 610.0) }.code)
    }

    @Test
    fun balancesOverJsonRpc() = runBlocking {
        assertEquals(2.5, SolanaBalanceRpc.getSolBalance(standInWallet)!!, 1e-9)
        assertEquals(125.5, SolanaBalanceRpc.getTokenBalance(standInWallet, "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v")!!, 1e-9)
        // This address reads 0.0 rather than null; null is reserved for a failed call, as after
        // stop().
        assertEquals(0.0, SolanaBalanceRpc.getSolBalance("11111111111111111111111111111111")!!, 0.0)
        standIns.stop()
        assertNull(SolanaBalanceRpc.getSolBalance(standInWallet))
    }
}
