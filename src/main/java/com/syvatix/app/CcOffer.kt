package com.syvatix.app

/** An offer against a card, as parsed by `parseOffers`. */
data class CcOffer(
    val id: String?,
    val buyerId: String?,
    val price: String?,
    val currency: String?,
    val status: String?,
    val createdAt: String?,
    val source: String?,
)
