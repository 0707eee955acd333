package com.syvatix.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The Create tab's screen; no tab shows it yet. */
@Composable
fun CreateScreen(wallet: WalletState, walletController: WalletController) {
    Text(
        if (wallet.connected) "Creating as ${shortAddress(wallet.publicKey)}" else "Connect a wallet in the Vault tab to create.",
        modifier = Modifier.padding(24.dp),
        color = ScTextSecondary,
    )
}

/** A tweet in SearchResults. */
data class TweetResult(val text: String)
