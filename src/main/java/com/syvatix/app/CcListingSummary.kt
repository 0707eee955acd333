package com.syvatix.app

/** Summary of a marketplace listing for a card. */
data class CcListingSummary(
    val price: Double?,
    val currency: String?,
    val marketplace: String?,
    val sellerId: String?,
    val createdAt: String?,
    val status: String?,
)
