package com.syvatix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val MARKET_PAGE_SIZE = 8
private val MARKET_SORTS = listOf("listedPriceAsc" to "Price ↑", "listedPriceDesc" to "Price ↓", "listedDateDesc" to "Newest")
/** Price caps in cents; null is no cap. */
private val MARKET_MAX_PRICES = listOf<Int?>(null, 10_000, 25_000, 50_000)

/**
 * The marketplace grid. Sort and max price go to the backend; the category filters the loaded
 * cards, since the marketplace call has no category parameter.
 */
@Composable
fun MarketScreen(
    marketGridState: LazyGridState,
    marketSort: String,
    onMarketSortChange: (String) -> Unit,
    marketCategory: String,
    onMarketCategoryChange: (String) -> Unit,
    marketMaxPriceCents: Int?,
    onMarketMaxPriceChange: (Int?) -> Unit,
    onOpenCard: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val loadingFirst = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val endReached = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<CcMarketItem>>(emptyList()) }
    val nextCursor = remember { mutableStateOf<String?>(null) }
    val lastAsOf = remember { mutableStateOf<String?>(null) }
    val lastFetchWasCached = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<CcApiError?>(null) }
    // Bumped on every first-page load, so a next page still in flight for older filters is dropped.
    val pageEpoch = remember { mutableIntStateOf(0) }
    val reloadKey = remember { mutableIntStateOf(0) }

    LaunchedEffect(marketSort, marketMaxPriceCents, reloadKey.intValue) {
        pageEpoch.intValue++
        loadingFirst.value = true
        loadingMore.value = false
        error.value = null
        items.value = emptyList()
        try {
            val page = CcApiClient.marketplace(step = MARKET_PAGE_SIZE, orderBy = marketSort, listPriceMax = marketMaxPriceCents)
            items.value = page.items
            takePageMeta(page, nextCursor, endReached, lastAsOf, lastFetchWasCached)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = asCcApiError(e)
        } finally {
            loadingFirst.value = false
        }
    }

    LaunchedEffect(marketGridState, marketSort, marketMaxPriceCents) {
        snapshotFlow {
            val info = marketGridState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            Triple(info.totalItemsCount > 0 && last >= info.totalItemsCount - 1, nextCursor.value, items.value.size)
        }.collect(
            MarketLoadTrigger(
                loadingFirst, loadingMore, endReached, items, scope, nextCursor, marketSort, marketMaxPriceCents,
                lastAsOf, lastFetchWasCached, error, pageEpoch,
            ),
        )
    }

    val categories = (listOf("All", marketCategory) + items.value.mapNotNull { it.category }.sorted()).distinct()
    val shown = if (marketCategory == "All") items.value else items.value.filter { it.category == marketCategory }
    val itemContent = MarketItemsContent(shown, onOpenCard)

    Column(modifier = Modifier.fillMaxSize()) {
        ChipRow(MARKET_SORTS.map { it.first }, marketSort, { v -> MARKET_SORTS.first { it.first == v }.second }, onMarketSortChange)
        ChipRow(categories, marketCategory, { it }, onMarketCategoryChange)
        ChipRow(MARKET_MAX_PRICES, marketMaxPriceCents, { it?.let { c -> "Under $${c / 100}" } ?: "Any price" }, onMarketMaxPriceChange)
        formatAsOfTime(lastAsOf.value)?.let { time ->
            Text(
                "Updated $time" + if (lastFetchWasCached.value) " · cached" else "",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = ScTextTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        val firstPageError = error.value
        if (firstPageError != null && items.value.isEmpty()) {
            ErrorState(message = userMessage(firstPageError), onRetry = { reloadKey.intValue++ })
            return@Column
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            state = marketGridState,
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (loadingFirst.value) {
                val skeleton = MarketSkeletonContent(List(6) { it })
                items(6) { index -> skeleton(this, index) }
            } else {
                if (shown.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("No cards match these filters.", color = ScTextSecondary)
                    }
                }
                items(shown.size, key = { shown[it].cardId }) { index -> itemContent(this, index) }
            }
            if (loadingMore.value) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = ScAmber)
                    }
                }
            }
            val pageError = error.value
            if (pageError != null) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        ErrorBanner(userMessage(pageError))
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = {
                                error.value = null
                                loadMore(
                                    scope, loadingMore, endReached, nextCursor, marketSort, marketMaxPriceCents,
                                    lastAsOf, lastFetchWasCached, items, error, pageEpoch,
                                )
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = ScAmber, contentColor = ScOnAmber),
                        ) { Text("Retry") }
                    }
                }
            }
        }
    }
}

@Composable
private fun <T> ChipRow(values: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(values) { value ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(label(value)) },
                colors = FilterChipDefaults.filterChipColors(
                    labelColor = ScTextSecondary,
                    selectedContainerColor = ScAmber,
                    selectedLabelColor = ScOnAmber,
                ),
            )
        }
    }
}

/** The cursor, end flag and data time that a loaded page brings. */
private fun takePageMeta(
    page: CcMarketplaceResponse,
    nextCursor: MutableState<String?>,
    endReached: MutableState<Boolean>,
    lastAsOf: MutableState<String?>,
    lastFetchWasCached: MutableState<Boolean>,
) {
    nextCursor.value = page.nextCursor
    endReached.value = page.nextCursor == null
    lastAsOf.value = page.asOf
    lastFetchWasCached.value = page.source.equals("cache", ignoreCase = true)
}

/** Loads the page after nextCursor and appends it, unless the filters changed meanwhile. */
internal fun loadMore(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    endReached: MutableState<Boolean>,
    nextCursor: MutableState<String?>,
    sort: String,
    maxPrice: Int?,
    lastAsOf: MutableState<String?>,
    lastFetchWasCached: MutableState<Boolean>,
    items: MutableState<List<CcMarketItem>>,
    error: MutableState<CcApiError?>,
    pageEpoch: MutableIntState,
) {
    val cursor = nextCursor.value ?: return
    val epoch = pageEpoch.intValue
    loadingMore.value = true
    scope.launch {
        try {
            val page = CcApiClient.marketplace(step = MARKET_PAGE_SIZE, cursor = cursor, orderBy = sort, listPriceMax = maxPrice)
            if (epoch != pageEpoch.intValue) return@launch
            val known = items.value.map { it.cardId }.toSet()
            items.value = items.value + page.items.filter { it.cardId !in known }
            takePageMeta(page, nextCursor, endReached, lastAsOf, lastFetchWasCached)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (epoch == pageEpoch.intValue) error.value = asCcApiError(e)
        } finally {
            if (epoch == pageEpoch.intValue) loadingMore.value = false
        }
    }
}

@Composable
fun MarketCard(item: CcMarketItem, onOpen: (String) -> Unit) {
    Card(
        onClick = { onOpen(item.mint) },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
        border = BorderStroke(1.dp, ScOutline),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.72f)
                .background(ScSurfaceTonal),
        ) {
            if (!item.frontImage.isNullOrBlank()) {
                AsyncImage(
                    model = item.frontImage,
                    contentDescription = "Graded card photo: ${item.name ?: "unknown card"}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Column(modifier = Modifier.padding(10.dp)) {
            Text(
                item.name ?: "Untitled card",
                color = ScTextPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            gradeChipLabel(item.grade, item.gradingCompany)?.let { chip ->
                Spacer(Modifier.height(4.dp))
                GradeChip(chip)
            }
            Spacer(Modifier.height(6.dp))
            val price = item.listing?.price
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (price != null) "${formatUsdcAmount(price)} ${item.listing?.currency ?: "USDC"}" else "Not listed",
                    style = if (price != null) ScPriceGrid else MaterialTheme.typography.bodySmall,
                    color = if (price != null) ScAmber else ScTextSecondary,
                    modifier = Modifier.weight(1f),
                )
                if (item.offerCount > 0) {
                    Text(
                        "${item.offerCount} offer${if (item.offerCount == 1) "" else "s"}",
                        color = ScTextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/** Composable lambdas of this file that other classes share. */
object ComposableSingletonsHomeScreenKt {
    /** A skeleton tile's body: an image-sized block and two text bars. */
    val skeletonTileContent: @Composable ColumnScope.() -> Unit = {
        Spacer(Modifier.fillMaxWidth().aspectRatio(0.72f).background(ScSurfaceTonal))
        Column(modifier = Modifier.padding(10.dp)) {
            Spacer(Modifier.fillMaxWidth(0.8f).height(14.dp).background(ScSurfaceTonal, RoundedCornerShape(6.dp)))
            Spacer(Modifier.height(8.dp))
            Spacer(Modifier.fillMaxWidth(0.5f).height(14.dp).background(ScSurfaceTonal, RoundedCornerShape(6.dp)))
        }
    }
}
