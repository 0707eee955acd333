/*
 * Sets isConnecting and clears the error, then reports the state that disconnect returns.
 */
package com.syvatix.app

internal suspend fun disconnectWallet(
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
) {
    onWalletChanged(wallet.copy(isConnecting = true, error = null))
    val disconnected = walletController.disconnect()
    onWalletChanged(disconnected)
}
