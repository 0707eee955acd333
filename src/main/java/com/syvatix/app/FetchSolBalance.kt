/*
 * Looks up the SOL balance for the wallet's public key.
 */
package com.syvatix.app

internal suspend fun fetchSolBalance(wallet: WalletState): Double? =
    SolanaBalanceRpc.getSolBalance(wallet.publicKey)
