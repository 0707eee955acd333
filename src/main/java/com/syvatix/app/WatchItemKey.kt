/*
 * Turns a key function of index and card into an index-only key lookup.
 */
package com.syvatix.app

private class WatchItemKey(
    private val key: (Int, WatchedCard) -> Any,
    private val items: List<WatchedCard>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
