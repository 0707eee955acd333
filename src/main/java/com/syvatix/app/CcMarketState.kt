/*
 * Immutable state snapshot; only listings is non-null, beside the nullable single listing and
 * flags.
 */
package com.syvatix.app

data class CcMarketState(
    val source: String?,
    val asOf: String?,
    val status: String?,
    val nftStatus: String?,
    val inSwap: Boolean?,
    val burnedForBridge: Boolean?,
    val owner: CcOwner?,
    val listing: CcMarketListing?,
    val listings: List<CcMarketListing>
)
