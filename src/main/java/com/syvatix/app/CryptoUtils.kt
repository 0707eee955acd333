package com.syvatix.app

import android.util.Base64

/**
 * Surrounding whitespace is trimmed first; blank input throws IllegalArgumentException before
 * either decoder runs.
 */
internal fun decodeTransactionBytes(transaction: String): ByteArray {
    val trimmed = transaction.trim()
    if (trimmed.isBlank()) throw IllegalArgumentException("No transaction returned")
    // Transactions come as Base64; anything that fails to decode is treated as Base58.
    return runCatching { Base64.decode(trimmed, Base64.DEFAULT) }
        .getOrElse { Base58Codec.decode(trimmed) }
}
