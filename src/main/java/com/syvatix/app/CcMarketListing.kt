/*
 * Immutable listing record in which every field is nullable, including price.
 */
package com.syvatix.app

data class CcMarketListing(
    val price: Double?,
    val currency: String?,
    val marketplace: String?,
    val sellerId: String?,
    val createdAt: String?,
    val status: String?,
    val listingAddress: String?
)
