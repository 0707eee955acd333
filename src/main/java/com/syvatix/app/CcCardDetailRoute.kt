package com.syvatix.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private val Ui = ComposableSingletons.CcCardDetailScreenKt

/**
 * Card detail: the card, its market state and offers, the bookmark, and buy / make offer through
 * the wallet. assetId is a mint or a cardId.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CcCardDetailRoute(
    assetId: String,
    walletState: WalletState,
    controller: WalletController,
    signer: CcWalletSigner,
    watchlistStore: WatchlistStore,
    sender: ActivityResultSender,
    onClose: () -> Unit,
    onWalletChanged: (WalletState) -> Unit,
    onBrowseOffers: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val card = remember { mutableStateOf<CcCardDetail?>(null) }
    val market = remember { mutableStateOf<CcMarketState?>(null) }
    val quotedPrice = remember { mutableStateOf<Double?>(null) }
    val offers = remember { mutableStateOf<List<CcOffer>>(emptyList()) }
    val offerCount = remember { mutableStateOf<Int?>(null) }
    val loadError = remember { mutableStateOf<CcApiError?>(null) }
    val watchedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val execState = remember { mutableStateOf<ExecutionState>(ExecutionState.Idle) }
    val executionNotice = remember { mutableStateOf("") }
    val priceChangedNotice = remember { mutableStateOf("") }
    val buySheetOpen = remember { mutableStateOf(false) }
    val offerSheetOpen = remember { mutableStateOf(false) }
    // Bumped after a success, and by Retry, to load the card again.
    val refreshEpoch = remember { mutableStateOf(0) }
    val retryUsed = remember { mutableStateOf(false) }
    val offerText = remember { mutableStateOf("") }

    LaunchedEffect(assetId, refreshEpoch.value) {
        loadError.value = null
        try {
            coroutineScope { loadCardDetails(assetId, card, market, quotedPrice, offers, offerCount) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError.value = asCcApiError(e)
        }
    }
    LaunchedEffect(watchlistStore) { watchlistStore.cards.collect(WatchedIdsCollector(watchedIds)) }

    // Every action passes the same state handles; only the function and the price differ.
    fun execute(action: suspend (Double, String, CcWalletSigner, MutableState<String>, MutableState<String>,
        MutableState<ExecutionState>, WalletState, (WalletState) -> Unit, WalletController,
        MutableState<CcMarketState?>, MutableState<Boolean>, MutableState<Boolean>, MutableState<Int>,
        MutableState<Boolean>, MutableState<Double?>) -> Unit, price: Double) {
        val detail = card.value ?: return
        scope.launch {
            action(
                price, detail.mint, signer, executionNotice, priceChangedNotice, execState, walletState, onWalletChanged,
                controller, market, buySheetOpen, offerSheetOpen, refreshEpoch, retryUsed, quotedPrice,
            )
        }
    }

    val detail = card.value
    Scaffold(
        containerColor = ScBase,
        topBar = {
            TopAppBar(
                title = { Text(detail?.name ?: "", color = ScTextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onClose, content = Ui.backIcon) },
                actions = {
                    if (detail != null) {
                        val watched = detail.cardId in watchedIds.value
                        IconButton(onClick = { scope.launch { toggleWatch(watchlistStore, detail.cardId, card) } }) {
                            Icon(
                                if (watched) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                                contentDescription = if (watched) "Remove from watchlist" else "Add to watchlist",
                                tint = if (watched) ScAmber else ScTextPrimary,
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ScBase),
            )
        },
    ) { padding ->
        val error = loadError.value
        if (detail == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (error != null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        ErrorState(userMessage(error), onRetry = { refreshEpoch.value++ })
                        TextButton(onClick = onClose, content = Ui.backButtonText)
                    }
                } else {
                    CircularProgressIndicator(color = ScAmber)
                }
            }
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                listOf(detail.images?.front to "front", detail.images?.back to "back").forEach { (url, side) ->
                    Box(
                        Modifier.weight(1f).aspectRatio(0.72f).background(ScSurfaceTonal, RoundedCornerShape(12.dp)),
                    ) {
                        if (!url.isNullOrBlank()) {
                            AsyncImage(
                                model = url,
                                contentDescription = "Graded card photo, $side: ${detail.name ?: "unknown card"}",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
            Text(detail.name ?: "Untitled card", color = ScTextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            gradeChipLabel(detail.grade, detail.gradingCompany)?.let { GradeChip(it) }
            val facts = listOfNotNull(
                detail.set?.let { "Set" to it },
                detail.year?.let { "Year" to it.toString() },
                detail.serial?.let { "Serial" to it },
                detail.population?.display()?.let { "Population" to it },
                detail.insuredValue?.let { "Insured value" to it },
                market.value?.owner?.let { o -> "Owner" to (o.name ?: o.wallet?.let(::shortAddress) ?: "Unknown") },
            )
            facts.forEach { (label, value) ->
                Row {
                    Text(label, color = ScTextSecondary, modifier = Modifier.width(120.dp), style = MaterialTheme.typography.bodyMedium)
                    Text(value, color = ScTextPrimary, style = MaterialTheme.typography.bodyMedium)
                }
            }
            val listing = market.value?.listing
            val price = listing?.price
            if (price != null) {
                Text("${formatUsdcAmount(price)} ${listing.currency ?: "USDC"}", style = ScPriceDetail)
                formatListedDate(listing.createdAt)?.let { Text("Listed $it", color = ScTextSecondary, style = MaterialTheme.typography.bodySmall) }
            } else {
                Text("No active listing", color = ScTextSecondary)
            }
            TextButton(onClick = onBrowseOffers) {
                val count = offerCount.value
                Text(if (count == null) "Offers" else "$count offer${if (count == 1) "" else "s"}", color = ScAmber)
            }
            if (priceChangedNotice.value.isNotBlank()) {
                ErrorBanner(priceChangedNotice.value)
                val newPrice = quotedPrice.value
                if (newPrice != null) {
                    Button(
                        onClick = { priceChangedNotice.value = ""; execute(::buyAtBuyPrice, newPrice) },
                        colors = ButtonDefaults.buttonColors(containerColor = ScAmber, contentColor = ScOnAmber),
                    ) { Text("Buy at ${formatUsdcAmount(newPrice)} USDC") }
                }
            }
            val busy = execState.value is ExecutionState.Signing || execState.value is ExecutionState.Broadcasting
            val ownCard = walletState.connected && market.value?.owner?.wallet == walletState.publicKey
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = { buySheetOpen.value = true },
                    enabled = price != null && !busy && !ownCard,
                    colors = ButtonDefaults.buttonColors(containerColor = ScAmber, contentColor = ScOnAmber),
                    content = Ui.buyWithWalletText,
                )
                OutlinedButton(
                    onClick = { offerSheetOpen.value = true },
                    enabled = !busy && !ownCard,
                    border = BorderStroke(1.dp, ScOutline),
                    content = Ui.makeOfferText,
                )
            }
            ExecutionPanel(execState.value, executionNotice.value, context) { failed ->
                retryUsed.value = true
                val retryPrice = failed.priceAtFailure ?: return@ExecutionPanel
                execute(if (failed.mode == ExecutionMode.OFFER) ::makeOffer else ::buyAtPrice, retryPrice)
            }
        }
    }

    if (buySheetOpen.value) {
        ModalBottomSheet(onDismissRequest = { buySheetOpen.value = false }, containerColor = ScSurfaceElevated) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Buy ${detail?.name ?: "card"}", color = ScTextPrimary, fontWeight = FontWeight.SemiBold)
                Text("${formatUsdcAmount(quotedPrice.value)} USDC", style = ScPriceDetail)
                Text("Your wallet signs the purchase; the marketplace settles it on Solana.", color = ScTextSecondary)
                Button(
                    onClick = { quotedPrice.value?.let { retryUsed.value = false; execute(::buyAtPrice, it) } },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = ScAmber, contentColor = ScOnAmber),
                    content = Ui.continueWithWalletText,
                )
                TextButton(onClick = { buySheetOpen.value = false }, modifier = Modifier.fillMaxWidth(), content = Ui.cancelSheetText)
            }
        }
    }
    if (offerSheetOpen.value) {
        ModalBottomSheet(onDismissRequest = { offerSheetOpen.value = false }, containerColor = ScSurfaceElevated) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = offerText.value,
                    onValueChange = { offerText.value = it },
                    label = Ui.offerInUsdcLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
                val amount = offerText.value.trim().toDoubleOrNull()?.takeIf { it > 0 }
                Button(
                    onClick = { amount?.let { retryUsed.value = false; execute(::makeOffer, it) } },
                    enabled = amount != null,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = ScAmber, contentColor = ScOnAmber),
                    content = Ui.continueWithWalletText,
                )
                TextButton(onClick = { offerSheetOpen.value = false }, modifier = Modifier.fillMaxWidth(), content = Ui.cancelButtonText)
            }
        }
    }
}

@Composable
private fun ExecutionPanel(
    state: ExecutionState,
    notice: String,
    context: Context,
    onRetry: (ExecutionState.Failed) -> Unit,
) {
    when (state) {
        ExecutionState.Idle -> Unit
        is ExecutionState.Signing, is ExecutionState.Broadcasting -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(color = ScAmber, modifier = Modifier.width(20.dp).height(20.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            Text(
                if (state is ExecutionState.Signing) "Waiting for your wallet…" else "Broadcasting transaction…",
                color = ScTextSecondary,
            )
        }
        is ExecutionState.Success -> Card(
            colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
            border = BorderStroke(1.dp, LocalScSuccess.current),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(
                    if (state.mode == ExecutionMode.BUY) "Purchase complete" else "Offer placed",
                    color = LocalScSuccess.current,
                    fontWeight = FontWeight.SemiBold,
                )
                if (notice.isNotBlank()) Text(notice, color = ScTextSecondary, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        state.signature,
                        color = ScTextPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    IconButton(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Transaction signature", state.signature))
                        },
                        content = Ui.copyIcon,
                    )
                }
                TextButton(
                    onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://explorer.solana.com/tx/${state.signature}")))
                    },
                    content = Ui.viewOnExplorerRow,
                )
            }
        }
        is ExecutionState.Failed -> Column(
            Modifier.fillMaxWidth().background(ScErrorContainer, RoundedCornerShape(12.dp)).padding(12.dp),
        ) {
            Text(state.message, color = ScOnErrorContainer)
            if (state.retryable) {
                TextButton(onClick = { onRetry(state) }, content = Ui.retryOnceText)
            }
        }
    }
}

/**
 * Runs one buy or offer: connects the wallet if needed, builds the transaction, has the wallet sign
 * it and broadcasts it, moving execState through Signing and Broadcasting to Success or Failed.
 */
suspend fun ccCardDetailScreenExecute(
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
    mode: ExecutionMode,
    price: Double,
) {
    buySheetOpen.value = false
    offerSheetOpen.value = false
    executionNotice.value = ""
    var current = wallet
    if (!current.connected) {
        connectWallet(current, walletController) { current = it; onWalletChanged(it) }
        if (!current.connected) {
            // A cancelled connect leaves no error behind, and then nothing is shown.
            execState.value = current.error?.let { ExecutionState.Failed(honestWalletErrorMessage(it), false, mode, null) }
                ?: ExecutionState.Idle
            return
        }
    }
    execState.value = ExecutionState.Signing(mode)
    try {
        val unsigned = if (mode == ExecutionMode.BUY) {
            CcApiClient.buyBuild(current.publicKey, cardId, price)
        } else {
            CcApiClient.makeOfferBuild(current.publicKey, cardId, price, market.value?.owner?.wallet)
        }
        val signed = signer.signTransaction(decodeTransactionBytes(unsigned.transaction.orEmpty()))
        execState.value = ExecutionState.Broadcasting(mode)
        val result = CcApiClient.broadcast(current.publicKey, signed)
        val signature = result.signature
        if (result.success == false || signature == null) {
            execState.value = ExecutionState.Failed(result.message ?: "The transaction was not accepted", !retryUsed.value, mode, price)
            return
        }
        priceChangedNotice.value = ""
        executionNotice.value = result.message.orEmpty()
        execState.value = ExecutionState.Success(signature, mode)
        refreshEpoch.value++
    } catch (e: CcSignerException) {
        execState.value = if (e.userCancel || signer.lastFailureWasUserCancel) {
            ExecutionState.Idle
        } else {
            ExecutionState.Failed(honestWalletErrorMessage(e.message.orEmpty()), !retryUsed.value, mode, price)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val error = asCcApiError(e)
        val newPrice = error.currentPrice
        if (error.code == "PRICE_CHANGED" && newPrice != null) {
            quotedPrice.value = newPrice
            priceChangedNotice.value = "The price changed to ${formatUsdcAmount(newPrice)} USDC."
            // Reloads the listing, so the detail shows the new price too.
            refreshEpoch.value++
        }
        execState.value = ExecutionState.Failed(userMessage(error), !retryUsed.value, mode, newPrice ?: price)
    }
}

/** The card's offers: price, status and date of each. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CcOffersRoute(assetId: String, onBack: () -> Unit) {
    val offers = remember { mutableStateOf<List<CcOffer>?>(null) }
    val error = remember { mutableStateOf<CcApiError?>(null) }
    val reloadKey = remember { mutableStateOf(0) }
    LaunchedEffect(assetId, reloadKey.value) {
        error.value = null
        try {
            offers.value = CcApiClient.offers(assetId).offers
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = asCcApiError(e)
        }
    }
    Scaffold(
        containerColor = ScBase,
        topBar = {
            TopAppBar(
                title = Ui.offersTitle,
                navigationIcon = { IconButton(onClick = onBack, content = Ui.offersBackIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ScBase),
            )
        },
    ) { padding ->
        val list = offers.value
        val err = error.value
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                err != null -> ErrorState(userMessage(err), onRetry = { reloadKey.value++ })
                list == null -> CircularProgressIndicator(color = ScAmber, modifier = Modifier.align(Alignment.Center))
                list.isEmpty() -> Text("No offers yet", color = ScTextSecondary, modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(
                    state = LocalShellListState.current,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(list) { offer ->
                        Card(
                            colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
                            border = BorderStroke(1.dp, ScOutline),
                        ) {
                            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("${formatUsdcAmount(offer.price)} ${offer.currency ?: "USDC"}", style = ScPriceGrid)
                                    Text(
                                        listOfNotNull(offer.buyerId?.let(::shortAddress), formatListedDate(offer.createdAt)).joinToString(" · "),
                                        color = ScTextSecondary,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                Text(offer.status ?: "", color = ScTextPrimary, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}
