/*
 * Turns a grid index into the content type of that market item.
 */
package com.syvatix.app

private class MarketItemsContentType(
    private val contentType: (CcMarketItem) -> Any?,
    private val items: List<CcMarketItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
