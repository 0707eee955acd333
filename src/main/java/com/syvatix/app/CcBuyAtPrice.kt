/*
 * Does the same as buyAtBuyPrice, with its price parameter named price: all arguments go unchanged
 * to ccCardDetailScreenExecute with ExecutionMode.BUY.
 */
package com.syvatix.app

import androidx.compose.runtime.MutableState

/**
 * It must run inside a coroutine. The caller's state holders are passed as references, so changes
 * made through them are shared.
 */
suspend fun buyAtPrice(
    price: Double,
    cardId: String,
    signer: CcWalletSigner,
    executionNotice: MutableState<String>,
    priceChangedNotice: MutableState<String>,
    execState: MutableState<ExecutionState>,
    wallet: WalletState,
    onWalletChanged: (WalletState) -> Unit,
    walletController: WalletController,
    market: MutableState<CcMarketState?>,
    buySheetOpen: MutableState<Boolean>,
    offerSheetOpen: MutableState<Boolean>,
    refreshEpoch: MutableState<Int>,
    retryUsed: MutableState<Boolean>,
    quotedPrice: MutableState<Double?>,
) {
    // The positional order must match ccCardDetailScreenExecute; price is the final argument.
    ccCardDetailScreenExecute(
        cardId, signer, executionNotice, priceChangedNotice, execState,
        wallet, onWalletChanged, walletController,
        market, buySheetOpen, offerSheetOpen,
        refreshEpoch, retryUsed, quotedPrice,
        ExecutionMode.BUY, price,
    )
}
