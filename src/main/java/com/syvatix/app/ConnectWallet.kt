/*
 * Marks the wallet as connecting with no error, attempts a connection, and reports the outcome
 * through onWalletChanged, turning a thrown exception into an error state.
 */
package com.syvatix.app

internal suspend fun connectWallet(
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
) {
    onWalletChanged(wallet.copy(isConnecting = true, error = null))
    val connected = runCatching { walletController.connect() }
        .getOrElse { WalletState(error = it.message ?: "Wallet connection failed") }
    // Errors mentioning cancel, denied or reject report a fresh WalletState() instead.
    val userCancelled = connected.error?.contains("cancel", ignoreCase = true) == true ||
        connected.error?.contains("denied", ignoreCase = true) == true ||
        connected.error?.contains("reject", ignoreCase = true) == true
    onWalletChanged(if (userCancelled) WalletState() else connected)
}
