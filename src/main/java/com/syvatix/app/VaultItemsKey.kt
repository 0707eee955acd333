/*
 * Maps a list index to the key of the item there.
 */
package com.syvatix.app

private class VaultItemsKey(
    private val key: (CcMarketItem) -> Any,
    private val items: List<CcMarketItem>,
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
