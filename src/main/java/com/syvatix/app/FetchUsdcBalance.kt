package com.syvatix.app

/**
 * Reads the wallet's token balance for the fixed USDC mint below.
 */
internal suspend fun fetchUsdcBalance(wallet: WalletState): Double? =
    // USDC mint
    SolanaBalanceRpc.getTokenBalance(wallet.publicKey, "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v")
