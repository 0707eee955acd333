/*
 * Keeps fixed composable lambdas for button content, labels, icons and titles as object
 * properties. Each lambda is built once, when its object is first accessed, and the same instance
 * is handed out on every read. The nested object only groups them. None of them hold state, so
 * callers can read them in any order. Colors come from the package-level Sc values.
 */
@file:Suppress("MatchingDeclarationName")

package com.syvatix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    object CcCardDetailScreenKt {
        /**
         * Draws nothing, for slots that need a lambda but should stay empty.
         */
        val emptyLambda: @Composable () -> Unit = { }

        val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = ScTextPrimary,
            )
        }

        /**
         * The RowScope receiver matches the content slot of Material3 buttons, which lay out their
         * children in a row.
         */
        val backButtonText: @Composable (RowScope.() -> Unit) = {
            Text("Back", color = ScTextPrimary)
        }

        val makeOfferText: @Composable (RowScope.() -> Unit) = {
            Text("Make Offer", color = ScTextPrimary)
        }

        val cancelButtonText: @Composable (RowScope.() -> Unit) = {
            Text("Cancel", color = ScTextPrimary)
        }

        /**
         * No color is given, so the text uses the content color that the enclosing component
         * provides.
         */
        val buyWithWalletText: @Composable (RowScope.() -> Unit) = {
            Text("Buy with wallet")
        }

        /**
         * A plain lambda with no RowScope receiver, so it fits slots typed () -> Unit rather than
         * button content.
         */
        val offerInUsdcLabel: @Composable () -> Unit = {
            Text("Your offer in USDC", color = ScTextSecondary)
        }

        val cancelSheetText: @Composable (RowScope.() -> Unit) = {
            Text("Cancel", color = ScTextPrimary)
        }

        val continueWithWalletText: @Composable (RowScope.() -> Unit) = {
            Text("Continue with wallet")
        }

        /**
         * The content description gives screen readers a name for this icon-only control.
         */
        val copyIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.ContentCopy,
                contentDescription = "Copy transaction signature",
                tint = ScTextSecondary
            )
        }

        /**
         * The icon's content description is null because the text beside it already names the
         * action. The 4 dp spacer separates the text from the 16 dp icon.
         */
        val viewOnExplorerRow: @Composable RowScope.() -> Unit = {
            Text("View on explorer", color = ScAmber)
            Spacer(Modifier.width(4.dp))
            Icon(
                Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ScAmber
            )
        }

        val retryOnceText: @Composable RowScope.() -> Unit = {
            Text("Retry once", color = ScOnErrorContainer)
        }

        val offersTitle: @Composable () -> Unit = {
            Text(
                "Offers",
                color = ScTextPrimary,
                fontWeight = FontWeight.SemiBold
            )
        }

        val offersBackIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = ScTextPrimary
            )
        }
    }
}
