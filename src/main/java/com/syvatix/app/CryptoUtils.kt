package com.syvatix.app

import android.util.Base64

/**
 * Surrounding whitespace is trimmed first; blank input throws IllegalArgumentException before
 * either decoder runs.
 */
internal fun decodeTransactionBytes(transaction: String): ByteArray {
    val trimmed = transaction.trim()
    if (trimmed.isBlank()) throw IllegalArgumentException("No transaction returned")
    // Base58 text is also valid Base64, so Base58 is tried first; a Base64 transaction almost
    // surely holds a character outside its alphabet (0, O, I, l, +, /, =) and falls back to Base64.
    return runCatching { Base58Codec.decode(trimmed) }
        .getOrElse { Base64.decode(trimmed, Base64.DEFAULT) }
}
