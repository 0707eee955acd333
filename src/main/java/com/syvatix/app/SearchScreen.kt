/*
 * Shows a search field whose text the caller owns, while loading, results, last searched query and
 * error live in remembered state here. Only the keyboard search action or Retry runs a search. It
 * launches a coroutine that requests the marketplace's first page and writes back either results
 * or a mapped error, which recomposes the screen. One when picks exactly one of five views in
 * fixed priority: loading, error, hint, empty, list. Each result row shows image, grade chip, name
 * and price. Tapping a row hands a mint to the caller.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** Describes how the searched text was interpreted: mint address, numeric grading ID, or name. */
private fun matchTypeLabel(query: String): String {
    // The mint check runs first, so order matters. A 40-character string of the digit 1 is
    // labelled Mint even though it is all digits. "123456" falls through to Grading ID, and
    // "12345" to Name match. The label reflects only the query's shape, not what the server
    // returned.
    if (query.length in MINT_MIN_LENGTH..MINT_MAX_LENGTH && isBase58(query)) return "Mint"
    // Strings shorter than six characters are always treated as names, whatever characters they
    // contain.
    if (query.length >= 6) {
        return if (query.all { it.isDigit() }) "Grading ID" else "Name match"
    }
    return "Name match"
}

/**
 * Characters allowed in a mint; isBase58 tests each query character for membership in this string.
 */
private const val BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
/**
 * Inclusive length bounds used by the mint check in matchTypeLabel.
 */
private const val MINT_MIN_LENGTH = 32
private const val MINT_MAX_LENGTH = 44

/**
 * Returns true for an empty string because all() holds vacuously, but matchTypeLabel only calls it
 * after the length check.
 */
private fun isBase58(s: String): Boolean = s.all { it in BASE58_ALPHABET }

/**
 * Search screen: looks up graded cards by name substring, mint address, or grading ID.
 * Results show grade chips, card images, and listed prices.
 */
@Composable
fun SearchScreen(
    query: String,
    onQueryChange: (String) -> Unit,
    onOpenCard: (String) -> Unit,
) {
    // These four values survive recomposition but reset when the screen leaves composition; the
    // query itself is owned by the caller.
    var isLoading by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<CcMarketItem>?>(null) }
    // Records the query that produced the current results, so the empty message and match label
    // keep describing it while the user edits the field.
    var lastSearchedQuery by remember { mutableStateOf<String?>(null) }
    var searchError by remember { mutableStateOf<CcApiError?>(null) }
    // Coroutines launched here are cancelled when SearchScreen leaves composition, so a pending
    // search then never writes state.
    val scope = rememberCoroutineScope()

    // Blank queries return before any state changes, so searching an empty field keeps whatever
    // view is showing.
    fun performSearch(q: String) {
        if (q.isBlank()) return
        scope.launch {
            // Set before the request so the when below shows the spinner; clearing searchError
            // lets a retry leave the error view.
            isLoading = true
            searchError = null
            try {
                // Always requests page 1 with 50 items ordered by ascending listed price; no
                // further pages are fetched here.
                val response = CcApiClient.marketplace(
                    step = 50,
                    page = 1,
                    orderBy = "listedPriceAsc",
                    search = q,
                )
                // results and lastSearchedQuery are written only on success, so after a failure
                // the previous results remain in state but stay hidden behind the error branch.
                results = response.items
                lastSearchedQuery = q
            } catch (e: Exception) {
                // Any exception is converted by asCcApiError into the error that ErrorState
                // displays.
                searchError = asCcApiError(e)
            } finally {
                // Runs on both success and failure, so the spinner never stays on after the
                // request ends.
                isLoading = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Each edit is forwarded upward; when the text becomes blank, results, last query and
        // error are also nulled, returning to the hint view. Typing alone never searches: only the
        // keyboard search action and Retry call performSearch with the current query.
        OutlinedTextField(
            value = query,
            onValueChange = { onQueryChange(it); if (it.isBlank()) { results = null; lastSearchedQuery = null; searchError = null } },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            placeholder = { Text("Card name, mint, or grading ID") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { performSearch(query) }),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = ScTextPrimary,
                unfocusedTextColor = ScTextPrimary,
                focusedContainerColor = ScSurfaceElevated,
                unfocusedContainerColor = ScSurfaceElevated,
                cursorColor = ScAmber,
                focusedBorderColor = ScOutline,
                unfocusedBorderColor = ScOutline,
            ),
        )

        // Branches are checked in order, so loading hides an error, and an error hides any stale
        // results.
        when {
            isLoading -> {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = ScAmber, strokeWidth = 3.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Searching…", color = ScTextSecondary)
                }
            }
            searchError != null -> {
                ErrorState(
                    message = userMessage(searchError!!),
                    onRetry = { performSearch(query) },
                )
            }
            // results is null before the first successful search and after the field is cleared.
            results == null -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Find graded cards by name substring, exact mint address, or grading ID.",
                        color = ScTextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The null case is handled by the branch above, so the non-null assertion here only
            // sees a list.
            results!!.isEmpty() -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Falls back to the current text only when no search has succeeded yet.
                    Text(
                        "No results for “${lastSearchedQuery ?: query}”",
                        color = ScTextPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The match label is the first lazy item, so it scrolls away together with the
                    // results.
                    item {
                        Text(
                            matchTypeLabel(lastSearchedQuery ?: query),
                            color = ScTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Compose requires unique keys, so two items sharing a cardId would fail here.
                    // The row passes cardId to its callback, but this lambda ignores that argument
                    // and hands item.mint to onOpenCard.
                    items(results.orEmpty(), key = { it.cardId }) { item ->
                        SearchResultRow(item = item, onOpenCard = { onOpenCard(item.mint) })
                    }
                }
            }
        }
    }
}

/**
 * Lays out one result as a fixed 56 by 72 dp image slot, a weighted column holding chip and name,
 * then the price at the end.
 */
@Composable
private fun SearchResultRow(item: CcMarketItem, onOpenCard: (String) -> Unit) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
        border = BorderStroke(1.dp, ScOutline),
        onClick = { onOpenCard(item.cardId) },
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(56.dp, 72.dp)
                    .background(ScSurfaceTonal, RoundedCornerShape(12.dp)),
            ) {
                val frontUrl = item.frontImage
                // A null or blank URL skips AsyncImage, leaving the tonal background as a
                // placeholder.
                if (!frontUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = frontUrl,
                        contentDescription = "Graded card photo: ${item.name ?: "unknown card"}",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name column the leftover width, so the price keeps its natural
            // size and long names ellipsize after two lines.
            Column(modifier = Modifier.weight(1f)) {
                // No chip is drawn when gradeChipLabel returns null for this grade and company.
                gradeChipLabel(item.grade, item.gradingCompany)?.let { chip ->
                    GradeChip(chip)
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    item.name ?: "Untitled card",
                    color = ScTextPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Whether a price exists decides the text, color, weight and style together. The
            // currency falls back to USDC when the listing gives none.
            val listingPrice = item.listing?.price
            Text(
                if (listingPrice != null) "${formatUsdcAmount(listingPrice)} ${item.listing?.currency ?: "USDC"}" else "No active listing",
                color = if (listingPrice != null) ScAmber else ScTextSecondary,
                fontWeight = if (listingPrice != null) FontWeight.Bold else FontWeight.Normal,
                style = if (listingPrice != null) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodySmall,
            )
        }
    }
}
