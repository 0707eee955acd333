/*
 * Draws the Vault's signed-out screen from a WalletState snapshot and an onConnect callback. It
 * also supplies two card placeholders for the listings area and an address shortener. The screen
 * never changes wallet state itself: the caller runs the connection and passes back a new
 * WalletState. While isConnecting is true, the button is disabled and shows a spinner instead of
 * its label. A non-null error is shown below the button in an ErrorBanner, after passing through
 * honestWalletErrorMessage. Both placeholders use the same card shape, colour and border, so a
 * loading list and an empty list share one frame. shortAddress keeps keys of 10 characters or
 * fewer whole; a 44-character key becomes 9 characters: four, an ellipsis, four.
 */
package com.syvatix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The Vault's signed-out view: connect button, busy state while connecting, and the last error. */
@Composable
fun WalletConnectScreen(wallet: WalletState, onConnect: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.AccountBalanceWallet, contentDescription = null, tint = ScAmber, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(16.dp))
        Text("Connect your wallet", color = ScTextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "See your SOL and USDC balances and the graded cards you have listed.",
            color = ScTextSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(24.dp))
        // Disabling the button while isConnecting is true blocks a second tap during an attempt,
        // so onConnect is not called twice for the same connection.
        Button(
            onClick = onConnect,
            enabled = !wallet.isConnecting,
            colors = ButtonDefaults.buttonColors(containerColor = ScAmber, contentColor = ScOnAmber),
        ) {
            // The spinner, spacer and label sit in the Button's row content, so they line up
            // horizontally inside the button.
            if (wallet.isConnecting) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ScOnAmber, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Connecting…")
            } else {
                Text("Connect wallet")
            }
        }
        // Only a non-null error adds the spacer and the banner, so a null error leaves no empty
        // gap. The message goes through honestWalletErrorMessage before display rather than being
        // shown raw.
        wallet.error?.let { error ->
            Spacer(Modifier.height(16.dp))
            ErrorBanner(honestWalletErrorMessage(error))
        }
    }
}

/**
 * Draws placeholder cards while listings load. Each card holds two bars made from Spacers with a
 * tonal background, at 70% and 40% of the inner width, standing for a title and a shorter line.
 */
@Composable
fun VaultListingSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The count is fixed at two, whatever number of listings later arrives.
        repeat(2) {
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
                border = BorderStroke(1.dp, ScOutline),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    // fillMaxWidth(0.7f) takes a fraction of the card's width after its 12dp
                    // padding, not of the screen.
                    Spacer(Modifier.fillMaxWidth(0.7f).height(16.dp).background(ScSurfaceTonal, RoundedCornerShape(6.dp)))
                    Spacer(Modifier.height(8.dp))
                    Spacer(Modifier.fillMaxWidth(0.4f).height(16.dp).background(ScSurfaceTonal, RoundedCornerShape(6.dp)))
                }
            }
        }
    }
}

/**
 * Uses the skeleton's shape, colour and border, so swapping from loading to empty does not change
 * the card frame.
 */
@Composable
fun VaultListingsEmptyCard() {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
        border = BorderStroke(1.dp, ScOutline),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("No listed graded cards", color = ScTextPrimary, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text("Cards this wallet lists on the marketplace show up here.", color = ScTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** "9C6h…Jtpj": the first and last four characters of a longer address. */
fun shortAddress(publicKey: String): String =
    if (publicKey.length <= 10) publicKey else "${publicKey.take(4)}…${publicKey.takeLast(4)}"
