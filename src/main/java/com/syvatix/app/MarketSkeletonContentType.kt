package com.syvatix.app

private class MarketSkeletonContentType(
    private val contentType: Function1<Int, Any?>,
    private val items: List<Int>,
) : Function1<Int, Any?> {
    /**
     * Index must fall within items; the content type comes from that value.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
