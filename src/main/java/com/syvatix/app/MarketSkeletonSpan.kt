package com.syvatix.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class MarketSkeletonSpan(
    private val span: Function2<LazyGridItemSpanScope, Int, GridItemSpan>,
    private val items: List<Int>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Turns a grid index into its list value so the span can depend on that value.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span(p1, items[p2])
    }
}
