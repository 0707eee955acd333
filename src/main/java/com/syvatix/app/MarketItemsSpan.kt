package com.syvatix.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class MarketItemsSpan(
    private val span: Function2<LazyGridItemSpanScope, CcMarketItem, GridItemSpan>,
    private val items: List<CcMarketItem>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Turns a grid index into its item so the span can depend on that item.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span(p1, items[p2])
    }
}
