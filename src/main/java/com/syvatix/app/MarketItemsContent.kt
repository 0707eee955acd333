/*
 * Draws one market grid cell for each index. Tapping the cell opens the card for that item's mint.
 */
package com.syvatix.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MarketItemsContent(
    private val items: List<CcMarketItem>,
    private val onOpenCard: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The callback is remembered until onOpenCard or the item changes, and it ignores its own
        // String argument.
        val onOpen = remember(onOpenCard, item) { { _: String -> onOpenCard(item.mint) } }
        MarketCard(item, onOpen)
    }
}
