/*
 * Renders one watchlist row from the shared market and offer-count maps and connects its open and
 * remove actions to the caller and the store.
 */
package com.syvatix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.WatchItemContent(
    index: Int,
    items: List<WatchedCard>,
    onOpenCard: (String) -> Unit,
    scope: CoroutineScope,
    watchlistStore: WatchlistStore,
    marketState: MutableState<Map<String, CcMarketState>>,
    offerCounts: MutableState<Map<String, Int>>
) {
    val card = items[index]
    WatchRow(
        card = card,
        market = marketState.value[card.cardId],
        offerCount = offerCounts.value[card.cardId] ?: 0,
        onOpenCard = { onOpenCard(card.mint) },
        onRemove = { scope.launch { watchlistStore.remove(card.cardId) } }
    )
}
