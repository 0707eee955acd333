package com.syvatix.app

/** Owner of the card as reported by the market-state response. */
data class CcOwner(val id: String?, val name: String?, val wallet: String?)
