/*
 * Turns a grid index into the content type of that placeholder.
 */
package com.syvatix.app

private class MarketSkeletonContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
