/*
 * Starts two concurrent fetches per saved card, one for market data and one for offers, storing
 * each success in a map keyed by card id.
 */
package com.syvatix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private fun CoroutineScope.refreshWatchedCards(
    saved: List<WatchedCard>,
    marketState: MutableState<Map<String, CcMarketState>>,
    offerCounts: MutableState<Map<String, Int>>
) {
    saved.forEach { card ->
        async {
            // A failed fetch is dropped, so any earlier entry for that card stays; each success
            // replaces the whole map with a copy holding the new entry.
            runCatching { CcApiClient.market(card.cardId) }
                .onSuccess { market -> marketState.value = marketState.value + (card.cardId to market) }
        }
        async {
            runCatching { CcApiClient.offers(card.cardId) }
                .onSuccess { payload -> offerCounts.value = offerCounts.value + (card.cardId to payload.offers.size) }
        }
    }
}
