package com.syvatix.app

/** A card the user has saved to their watchlist. */
data class WatchedCard(
    val cardId: String,
    val mint: String,
    val name: String,
    val grade: String?,
    val gradingCompany: String?,
    val frontImage: String?,
    val category: String?,
    val savedAt: Long,
)
