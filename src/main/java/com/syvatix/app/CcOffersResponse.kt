package com.syvatix.app

/** Offer list for a card. (See `parseOffers`.) */
data class CcOffersResponse(val source: String?, val asOf: String?, val offers: List<CcOffer>)
