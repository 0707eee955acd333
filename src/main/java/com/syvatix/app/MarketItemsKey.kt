/*
 * Turns a grid index into the stable key of that item.
 */
package com.syvatix.app

private class MarketItemsKey(
    private val key: (CcMarketItem) -> Any,
    private val items: List<CcMarketItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
