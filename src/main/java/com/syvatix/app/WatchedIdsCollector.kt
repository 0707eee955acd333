/*
 * Turns each watchlist emission into a state that holds only the card ids.
 */
package com.syvatix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class WatchedIdsCollector(
  private val watchedIdsState: MutableState<Set<String>>,
) : FlowCollector<List<WatchedCard>> {
  override suspend fun emit(value: List<WatchedCard>) {
    // Duplicate ids collapse into one set entry.
    val watchedIds = value.map { it.cardId }.toSet()
    watchedIdsState.value = watchedIds
  }
}
