package com.syvatix.app

/** The connected wallet as the app sees it; publicKey is Base58 and empty while disconnected. */
data class WalletState(
    val connected: Boolean = false,
    val publicKey: String = "",
    val isConnecting: Boolean = false,
    val error: String? = null,
)
