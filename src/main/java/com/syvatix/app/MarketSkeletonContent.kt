/*
 * Draws a placeholder card for each index. The card has 16dp rounded corners, the elevated surface
 * colour, a 1dp outline border and the shared skeleton tile content.
 */
package com.syvatix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class MarketSkeletonContent(
    private val items: List<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        items[index]
        // The list's values play no part in the drawing, so every index shows the same card.
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
            border = BorderStroke(1.dp, ScOutline),
            content = ComposableSingletonsHomeScreenKt.skeletonTileContent,
        )
    }
}
