package com.syvatix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadCardDetails(
  cardId: String,
  cardState: MutableState<CcCardDetail?>,
  marketState: MutableState<CcMarketState?>,
  quotedPriceState: MutableState<Double?>,
  offersState: MutableState<List<CcOffer>>,
  offerCountState: MutableState<Int?>,
): Result<CcOffersResponse> {
  // All three requests start before any await, so they run concurrently.
  val cardDeferred = async { CcApiClient.card(cardId) }
  val marketDeferred = async { CcApiClient.market(cardId) }
  // The offers request catches its own failure, so it can't cancel the card and market requests.
  val offersDeferred = async { runCatching { CcApiClient.offers(cardId) } }
  cardState.value = cardDeferred.await()
  marketState.value = marketDeferred.await()
  // Keep the previous quote when the market has no listing price.
  quotedPriceState.value = marketState.value?.listing?.price ?: quotedPriceState.value
  // Only the offers request is wrapped; card or market failures throw from await.
  val offers: Result<CcOffersResponse> = offersDeferred.await()
  offers.onSuccess { response ->
    offersState.value = response.offers
    offerCountState.value = response.offers.size
  }
  // On failure the previous offers list stays, but the count becomes null.
  offers.onFailure {
    offerCountState.value = null
  }
  return offers
}
