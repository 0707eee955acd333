/*
 * Holds ready-made Compose UI fragments for a profile screen and its about page, each stored as a
 * lambda value in a single object. Because the object builds each lambda once, the same instance
 * can be handed to a composable slot on every recomposition instead of a new one being created
 * each time. The receiver type of each lambda decides where it fits: RowScope fragments go into
 * row-based slots such as button content, LazyItemScope fragments go into lazy list items, and
 * plain lambdas go into icon or title slots. The about page body takes the PaddingValues a
 * Scaffold-style content slot supplies.
 */
package com.syvatix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Static composable lambdas shared by the profile screen.
internal object ComposableSingletonsProfileScreenKt {
    /**
     * The RowScope receiver lets this be passed straight to a slot typed RowScope.() -> Unit, such
     * as Material3 button content, with no wrapping lambda.
     */
    internal val aboutAttributionText: @Composable RowScope.() -> Unit = {
        Text(
            text = "About & attribution",
            color = ScAmber
        )
    }

    /**
     * With no receiver this matches icon-style slots. The content description gives screen readers
     * a label, since the icon alone carries no text.
     */
    internal val copyAddressIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ContentCopy,
            contentDescription = "Copy wallet address",
            tint = ScTextSecondary
        )
    }

    internal val myListingsTitle: @Composable LazyItemScope.() -> Unit = {
        ScSectionTitle("My listings")
    }

    /**
     * Shown as a list item while listings are loading. The 24dp vertical padding around a 24dp
     * spinner makes the row 72dp tall, and Arrangement.Center keeps the single child in the middle
     * horizontally.
     */
    internal val listingsLoadingRow: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(
                vertical = 24.dp
            ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = ScAmber,
                strokeWidth = 3.dp
            )
        }
    }

    /**
     * Only the label is set here, so its colour and style come from whatever slot it is placed in.
     */
    internal val retryText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Retry"
        )
    }

    /**
     * Takes its colour and bodyMedium style explicitly, unlike the retry label, so it does not
     * depend on the enclosing container's content colour.
     */
    internal val noListingsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "You have no listings yet.",
            color = ScTextSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Tinted with ScError, which sets this action apart from the neutral labels around it.
     */
    internal val disconnectText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Disconnect",
            color = ScError
        )
    }

    internal val poweredByText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Powered by @ScoutDev",
            color = ScTextSecondary,
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val aboutTitle: @Composable () -> Unit = {
        Text(
            text = "About",
            color = ScTextPrimary,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so "back" keeps pointing toward the
     * leading edge.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = ScTextPrimary
        )
    }

    /**
     * The modifier order matters. The slot's padding is applied first, then the column fills the
     * remaining space, then 16dp of inner padding is added. For example, with 64dp of top padding
     * from the slot, the first text sits 80dp from the top. Swapping the steps would let content
     * slide under the bar.
     */
    internal val aboutContent: @Composable (PaddingValues) -> Unit = { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(
                    all = 16.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Slab Scout 1.0.0",
                color = ScTextPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            // The spacers set the vertical rhythm: 16dp after the title, 8dp between the two
            // paragraphs, and 24dp before the links.
            Spacer(
                Modifier.height(16.dp)
            )
            Text(
                text = "Independent, unofficial. Data: Collector Crypt",
                color = ScTextPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(
                Modifier.height(8.dp)
            )
            Text(
                text = "Slab Scout is a free, non-commercial utility. It holds no custody of funds or cards: transactions are built by Collector Crypt, signed by you, and settled on Solana.",
                color = ScTextSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(
                Modifier.height(24.dp)
            )
            // Each LinkRow gets a visible label and a target address, in that order, and the rows
            // appear in the order they are called here.
            LinkRow(
                "Collector Crypt API docs",
                "https://docs.collectorcrypt.com/marketplace/api"
            )
            LinkRow(
                "Powered by @ScoutDev",
                "https://dev.example/scoutdev"
            )
        }
    }
}
