/*
 * Checks rules that need no server: Base58 round trips, decodeTransactionBytes accepting either
 * text form, and how CcApiError.from and userMessage turn a status and body into a code, price and
 * message.
 */
package com.syvatix.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The codec and error rules under the wallet and the backend calls. */
class RulesTest {
    @Test
    fun base58KeepsLeadingZerosAndRejectsOutsideAlphabet() {
        // Two zero bytes lead, so the encoding must start with "11", one '1' per leading zero;
        // decoding "111" likewise gives three zero bytes.
        val bytes = byteArrayOf(0, 0, 1, 2, -1)
        assertEquals("11", Base58Codec.encode(bytes).take(2))
        assertArrayEquals(bytes, Base58Codec.decode(Base58Codec.encode(bytes)))
        assertArrayEquals(ByteArray(3), Base58Codec.decode("111"))
        assertThrows(IllegalArgumentException::class.java) { Base58Codec.decode("0OIl") }
    }

    @Test
    fun transactionBytesDecodeFromBase64AndFromBase58() {
        val tx = ByteArray(202) { (it * 37 + 11).toByte() }
        // The same bytes arrive as Base64 and as Base58 padded with a space and newline, so
        // surrounding whitespace must be ignored.
        assertArrayEquals(tx, decodeTransactionBytes(java.util.Base64.getEncoder().encodeToString(tx)))
        assertArrayEquals(tx, decodeTransactionBytes(" ${Base58Codec.encode(tx)}\n"))
    }

    @Test
    fun apiErrorReadsJsonBodiesAndFallsBackToText() {
        val changed = CcApiError.from(409, """{"code":"PRICE_CHANGED","message":"Price changed","currentPrice":130}""")
        assertEquals("PRICE_CHANGED", changed.code)
        assertEquals(130.0, changed.currentPrice!!, 0.0)
        assertEquals("Price changed", userMessage(changed))

        // A body that is not JSON still yields an error: its code falls back to HTTP_ plus the
        // status, with no price.
        val html = CcApiError.from(502, "<html>Bad gateway</html>")
        assertEquals("HTTP_502", html.code)
        assertNull(html.currentPrice)
        assertEquals("The marketplace is having trouble (502). Try again shortly.", userMessage(html))
        assertEquals("Request failed (404)", CcApiError.from(404, "").message)
    }
}
