/*
 * Renders the watchlist screen: a pull-to-refresh list of saved cards, each with its listing price
 * and offer count. WatchScreen reads the saved cards from WatchlistStore in one effect. A second
 * effect, keyed on that list, fetches market state and offers for every card in parallel through
 * CcApiClient and collects the results in maps keyed by cardId. Pull-to-refresh and Retry both
 * bump reloadKey, which restarts both effects. WatchRow draws one card from the looked-up values,
 * and removing a card writes to the store and then reads it back to replace the list.
 */
package com.syvatix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkRemove
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the watchlist along with the live market state of each saved card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchScreen(
    watchlistStore: WatchlistStore,
    listState: LazyListState,
    onOpenCard: (String) -> Unit,
) {
    // Jobs launched from this scope are cancelled when WatchScreen leaves composition, including
    // in-flight fetches and removals.
    val scope = rememberCoroutineScope()
    // Null means the store has not been read yet, which is different from an empty watchlist.
    val watched = remember { mutableStateOf<List<WatchedCard>?>(null) }
    // Cards with no entry here show as unavailable in WatchRow. Entries are added but never
    // cleared, so values from an earlier refresh stay visible until they are replaced.
    val states = remember { mutableStateOf<Map<String, CcMarketState>>(emptyMap()) }
    val offerCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Starts true so the first frame shows the spinner instead of the empty-watchlist message.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<CcApiError?>(null) }
    // Bumping this key re-triggers the load effect so Retry re-runs it.
    val reloadKey = remember { mutableStateOf(0) }

    LaunchedEffect(reloadKey.value) {
        // The spinner shows only on the first load. On a reload the existing list stays on screen
        // while the store is read again.
        loading.value = watched.value == null
        error.value = null
        try {
            watched.value = watchlistStore.readOnce()
        } catch (e: Exception) {
            // A failed read is treated as an empty watchlist, with no error set, so the
            // empty-state message shows instead of ErrorState.
            watched.value = emptyList()
        } finally {
            loading.value = false
        }
    }

    // Refreshes the live state for the current watchlist snapshot; done runs once it has finished.
    fun refreshLive(done: () -> Unit = {}) {
        val saved = watched.value
        if (saved == null || saved.isEmpty()) {
            // Calling done even when there is nothing to fetch clears the pull-to-refresh
            // indicator.
            done()
            return
        }
        scope.launch {
            try {
                // Fetch each card's market state in parallel; a CcApiError fails the whole batch.
                coroutineScope {
                    saved.forEach { card ->
                        launch {
                            // Each card's offer count is fetched only after its market state
                            // returns, and both maps are keyed by cardId. Each map is read and
                            // written under its lock after the call returns, so parallel fetches,
                            // which may resume on different threads, don't drop each other's entries.
                            val state = CcApiClient.market(card.cardId)
                            // If the offers call below then throws, this state entry stays but no
                            // count is stored. The row then shows its price with no offer badge.
                            synchronized(states) { states.value = states.value + (card.cardId to state) }
                            val count = CcApiClient.offers(card.cardId).offers.size
                            synchronized(offerCounts) { offerCounts.value = offerCounts.value + (card.cardId to count) }
                        }
                    }
                }
                // This is reached only after every child has finished, so the error is cleared
                // only when the whole batch succeeds.
                error.value = null
            } catch (e: CcApiError) {
                // The first failing child cancels its siblings. Entries already written by the
                // batch remain in both maps.
                error.value = e
            } finally {
                done()
            }
        }
    }

    // Keys are compared by equality, so a readOnce that returns an equal list does not restart the
    // refresh. A reloadKey bump always does.
    LaunchedEffect(watched.value, reloadKey.value) {
        // This clears the pull-to-refresh indicator that onRefresh switched on, whether the batch
        // succeeds or fails.
        refreshLive { refreshing.value = false }
    }

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            refreshing.value = true
            reloadKey.value += 1
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Branch order matters: spinner, then error, then empty message, then the list. An error
        // that arrives while a list is showing keeps the list instead of replacing it.
        when {
            loading.value -> Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = ScAmber)
            }
            // For example, with three cards and no earlier data, a failed first market call shows
            // ErrorState. If an earlier refresh had filled states, the rows stay visible with
            // their old values.
            error.value != null && states.value.isEmpty() -> {
                // Load failed before any live data arrived.
                ErrorState(
                    message = userMessage(error.value!!),
                    onRetry = { reloadKey.value += 1 },
                )
            }
            // This is reached both for a truly empty watchlist and after a failed store read.
            watched.value.isNullOrEmpty() -> Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Nothing saved yet", color = ScTextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Tap the bookmark on any card to track its live market state here. Your watchlist is local to this device.",
                    color = ScTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            else -> LazyColumn(
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The `!!` cannot fail here, because the previous branch excluded null. Lazy list
                // keys must be unique, so each cardId can appear in the list only once.
                itemsIndexed(watched.value!!, key = { _, c -> c.cardId }) { _, card ->
                    WatchRow(
                        card = card,
                        market = states.value[card.cardId],
                        offerCount = offerCounts.value[card.cardId] ?: 0,
                        onOpenCard = onOpenCard,
                        onRemove = {
                            scope.launch {
                                // Reading the store back updates watched, so the row goes away.
                                watchlistStore.remove(card.cardId)
                                // Assigning a new list restarts the refresh effect, which fetches
                                // live data again for the remaining cards.
                                watched.value = watchlistStore.readOnce()
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one watchlist card: an image slot, the name, a price or status line, an optional offer
 * badge and a remove button. Tapping the card passes its cardId to onOpenCard.
 */
@Composable
internal fun WatchRow(
    card: WatchedCard,
    market: CcMarketState?,
    offerCount: Int,
    onOpenCard: (String) -> Unit,
    onRemove: () -> Unit,
) {
    Card(
        onClick = { onOpenCard(card.cardId) },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
        border = BorderStroke(1.dp, ScOutline),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 56 by 72 tonal box stays as a placeholder when there is no image to load.
            Box(
                modifier = Modifier
                    .size(width = 56.dp, height = 72.dp)
                    .background(ScSurfaceTonal, RoundedCornerShape(12.dp)),
            ) {
                // Graded card photo, loaded via Coil.
                val image = card.frontImage
                // Null or blank URLs skip the image load, leaving the empty placeholder box.
                if (!image.isNullOrBlank()) {
                    AsyncImage(
                        model = image,
                        contentDescription = "Graded card photo: ${card.name}",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column all the width left after the image and the button,
            // keeping the remove button at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(card.name, color = ScTextPrimary, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(2.dp))
                // State is neutral; price is amber ONLY when present.
                val price = market?.listing?.price
                // Three cases. A price gives the formatted amount plus the currency, or "USDC"
                // when the currency is null. A market state without a listing price gives "No
                // active listing". No market state at all, either not yet fetched or failed, gives
                // "Unavailable from source".
                val label = when {
                    price != null -> "${formatUsdcAmount(price)} ${market?.listing?.currency ?: "USDC"}"
                    market != null -> "No active listing"
                    else -> "Unavailable from source"
                }
                Text(
                    text = label,
                    color = if (price != null) ScAmber else ScTextSecondary,
                    fontWeight = if (price != null) FontWeight.Bold else FontWeight.Normal,
                    style = if (price != null) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodySmall,
                )
                // A count of 0 covers both no offers and a count that was never fetched, and hides
                // the badge in both cases.
                if (offerCount > 0) {
                    Spacer(Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .background(ScSurfaceTonal, RoundedCornerShape(12.dp))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // For example, 1 gives "1 offer" and 3 gives "3 offers".
                        Text("$offerCount offer${if (offerCount == 1) "" else "s"}", color = ScTextPrimary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // Removal goes through onRemove, which lets the caller update the store and the list.
            IconButton(onClick = onRemove) {
                Icon(Icons.Filled.BookmarkRemove, contentDescription = "Remove ${card.name} from watchlist", tint = ScTextSecondary)
            }
        }
    }
}
