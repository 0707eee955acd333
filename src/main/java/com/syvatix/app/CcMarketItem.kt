/*
 * Immutable card record in which only mint, cardId and offerCount are non-null; all other fields,
 * nested listing included, are optional.
 */
package com.syvatix.app

data class CcMarketItem(
    val mint: String,
    val cardId: String,
    val name: String?,
    val grade: String?,
    val gradingCompany: String?,
    val category: String?,
    val year: Int?,
    val insuredValue: String?,
    val frontImage: String?,
    val backImage: String?,
    val nftStandard: String?,
    val listing: CcListingSummary?,
    val offerCount: Int
)
