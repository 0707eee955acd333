/*
 * Makes an offer by passing every argument unchanged to ccCardDetailScreenExecute with
 * ExecutionMode.OFFER, so offers and buys go through one shared path.
 */
package com.syvatix.app

import androidx.compose.runtime.MutableState

/**
 * It must be called from a coroutine. amount takes the place that the buy functions fill with
 * their price.
 */
suspend fun makeOffer(
    amount: Double,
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
    // The only differences from the buy calls are ExecutionMode.OFFER and amount as the last
    // positional argument.
    ccCardDetailScreenExecute(
        cardId, signer, executionNotice, priceChangedNotice, execState,
        wallet, onWalletChanged, walletController,
        market, buySheetOpen, offerSheetOpen,
        refreshEpoch, retryUsed, quotedPrice,
        ExecutionMode.OFFER, amount,
    )
}
