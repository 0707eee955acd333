package com.syvatix.app

private class MarketItemsContentType(
    private val contentType: Function1<CcMarketItem, Any?>,
    private val items: List<CcMarketItem>,
) : Function1<Int, Any?> {
    /**
     * Index must fall within items; the content type comes from that item.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
