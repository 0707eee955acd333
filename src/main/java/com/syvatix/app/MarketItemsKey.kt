package com.syvatix.app

private class MarketItemsKey(
    private val key: Function1<CcMarketItem, Any>,
    private val items: List<CcMarketItem>,
) : Function1<Int, Any> {
    /**
     * Index must fall within items; the key comes from that item.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
