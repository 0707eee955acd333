/*
 * Toggles a card in the watchlist store from its loaded detail, timestamped with the current time.
 */
package com.syvatix.app

import androidx.compose.runtime.MutableState

internal suspend fun toggleWatch(
  store: WatchlistStore,
  cardId: String,
  cardState: MutableState<CcCardDetail?>,
) {
  // Nothing happens until the card detail has loaded.
  val detail = cardState.value ?: return
  store.toggle(
    WatchedCard(cardId, detail.mint, detail.name ?: "Untitled card",
      detail.grade, detail.gradingCompany, detail.images?.front,
      detail.category, System.currentTimeMillis()
    )
  )
}
