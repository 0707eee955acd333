/*
 * Renders the item at a list index as a ListingRow whose click opens that item's mint.
 */
package com.syvatix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class VaultItemsContent(
    private val items: List<CcMarketItem>,
    private val onOpenCard: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on onOpenCard and item so recompositions reuse the same callback.
        val onClick: (String) -> Unit = remember(onOpenCard, item) { { onOpenCard(item.mint) } }
        ListingRow(item = item, onOpenCard = onClick)
    }
}
