/*
 * Holds a token's identity, display fields and market figures.
 */
package com.syvatix.app

data class TokenBasic(
    val mintAddress: String,
    val name: String,
    val symbol: String,
    val imageUri: String?,
    val marketCap: Double,
    val volume24h: Double
)
