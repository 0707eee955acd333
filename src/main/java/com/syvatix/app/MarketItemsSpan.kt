/*
 * Adapts a per-item span function to the index-based form a lazy grid calls. Index 3 yields the
 * span of items[3], and an index past the list throws.
 */
package com.syvatix.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class MarketItemsSpan(
    private val span: (LazyGridItemSpanScope, CcMarketItem) -> GridItemSpan,
    private val items: List<CcMarketItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
