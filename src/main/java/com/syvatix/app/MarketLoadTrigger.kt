/*
 * Reacts to each emitted (atEnd, cursor, Int?) triple by asking loadMore for the next market page
 * once the end is reached. It passes the shared paging state on to loadMore: the loading flags,
 * cursor, items, error, freshness markers and page epoch.
 */
package com.syvatix.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class MarketLoadTrigger(
    private val loadingFirst: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val endReached: MutableState<Boolean>,
    private val items: MutableState<List<CcMarketItem>>,
    private val scope: CoroutineScope,
    private val nextCursor: MutableState<String?>,
    private val sort: String,
    private val maxPrice: Int?,
    private val lastAsOf: MutableState<String?>,
    private val lastFetchWasCached: MutableState<Boolean>,
    private val error: MutableState<CcApiError?>,
    private val pageEpoch: MutableIntState,
) : FlowCollector<Triple<Boolean, String?, Int?>> {
    override suspend fun emit(value: Triple<Boolean, String?, Int?>) {
        // Only the first two parts are read, so the Int? part is ignored.
        val (atEnd, cursor) = value
        // All checks must pass. True with a non-null cursor, while idle and with items shown,
        // loads a page. The same emission during a first or ongoing load, after the end, or with
        // an empty list does nothing.
        if (atEnd && cursor != null && !loadingFirst.value && !loadingMore.value &&
            !endReached.value && items.value.isNotEmpty()
        ) {
            loadMore(
                scope, loadingMore, endReached, nextCursor, sort, maxPrice, lastAsOf,
                lastFetchWasCached, items, error, pageEpoch,
            )
        }
    }
}
