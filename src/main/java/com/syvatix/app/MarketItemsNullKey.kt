package com.syvatix.app

/**
 * Returns null for every input, whatever it is given.
 */
private object MarketItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
            return null
    }
}
