/*
 * Maps a list index to the content type of the item there.
 */
package com.syvatix.app

private class VaultItemsContentType(
    private val contentType: (CcMarketItem) -> Any?,
    private val items: List<CcMarketItem>,
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
