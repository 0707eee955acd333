package com.syvatix.app

import androidx.compose.runtime.Composable

/** Thin wrapper that shows the create screen for the Create tab. */
class CreateTabScreen(
    private val wallet: WalletState,
    private val walletController: WalletController
) {
    /**
     * Holds no state of its own and passes both dependencies straight through.
     */
    @Composable
    fun Content() {
        CreateScreen(wallet = wallet, walletController = walletController)
    }
}
