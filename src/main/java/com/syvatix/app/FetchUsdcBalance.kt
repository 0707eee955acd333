package com.syvatix.app

/**
 * Reads the wallet's token balance for the USDC mint.
 */
internal suspend fun fetchUsdcBalance(wallet: WalletState): Double? =
    SolanaBalanceRpc.getTokenBalance(wallet.publicKey, USDC_MINT)
