/*
 * Immutable results page: counts and items are always present, while nextCursor is nullable.
 */
package com.syvatix.app

data class CcMarketplaceResponse(
    val source: String?,
    val asOf: String?,
    val total: Int,
    val findTotal: Int,
    val totalPages: Int,
    val nextCursor: String?,
    val items: List<CcMarketItem>
)
