/*
 * Holds one pool's address, base mint, optional token name and symbol, and creator quote fee as
 * text.
 */
package com.syvatix.app

data class CreatorPool(
    val poolAddress: String,
    val baseMint: String,
    val tokenName: String?,
    val tokenSymbol: String?,
    val creatorQuoteFee: String
)
