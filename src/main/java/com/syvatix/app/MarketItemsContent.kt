package com.syvatix.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

private class MarketItemsContent(
    private val items: List<CcMarketItem>,
    private val onOpenCard: (String) -> Unit,
) : Function4<LazyGridItemScope, Int, Composer?, Int, Unit> {
    @Composable
    override fun invoke(
        p1: LazyGridItemScope,
        p2: Int,
        p3: Composer?,
        p4: Int,
    ) {
            val item = items[p2]
            // Rebuilt only when onOpenCard or item changes; the String argument is ignored and the
            // item's mint is passed instead.
            val onOpen = remember(onOpenCard, item) { { _: String -> onOpenCard(item.mint) } }
            MarketCard(item, onOpen)
    }
}
