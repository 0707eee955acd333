/*
 * Nullable record pairing a transaction string with its source, asOf and kind fields.
 */
package com.syvatix.app

data class CcUnsignedTransaction(
    val source: String?,
    val asOf: String?,
    val kind: String?,
    val transaction: String?,
)
