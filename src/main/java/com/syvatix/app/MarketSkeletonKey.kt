/*
 * Turns a grid index into the key of that placeholder.
 */
package com.syvatix.app

private class MarketSkeletonKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
