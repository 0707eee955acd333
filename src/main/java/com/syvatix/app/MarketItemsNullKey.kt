/*
 * Maps every argument, of any type, to null.
 */
package com.syvatix.app

private object MarketItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
