/*
 * Buys at a given price by passing every argument unchanged to ccCardDetailScreenExecute with
 * ExecutionMode.BUY, and does nothing else.
 */
package com.syvatix.app

import androidx.compose.runtime.MutableState

/**
 * As a suspend function it must be called from a coroutine. The MutableState holders are object
 * references, so any value the callee writes to them is seen by the caller.
 */
suspend fun buyAtBuyPrice(
    buyPrice: Double,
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
    // The arguments are positional, so their order must match the callee's parameter list;
    // buyPrice goes last, after the mode.
    ccCardDetailScreenExecute(
        cardId, signer, executionNotice, priceChangedNotice, execState,
        wallet, onWalletChanged, walletController,
        market, buySheetOpen, offerSheetOpen,
        refreshEpoch, retryUsed, quotedPrice,
        ExecutionMode.BUY, buyPrice,
    )
}
