/*
 * Returns a null content type for every item after indexing the list.
 */
package com.syvatix.app

private class WatchContentType(private val items: List<WatchedCard>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
