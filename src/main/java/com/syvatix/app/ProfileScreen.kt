/*
 * Renders the wallet tab, the About screen and shared rows, and reads balances over Solana
 * JSON-RPC. VaultScreen branches on wallet.connected. When signed out it shows a connect gate.
 * When connected it shows a scrolling list whose sections are driven by remembered state. Two
 * LaunchedEffects fill that state, one for balances and one for the owner's listings, and both are
 * keyed on the public key so a new key restarts them. A Retry button bumps a counter that re-keys
 * the listings effect. SolanaBalanceRpc posts blocking HTTP requests on the IO dispatcher and
 * folds failures into null, which BalanceCard shows as a dash.
 */
package com.syvatix.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Default endpoint for SolanaBalanceRpc.call. The system property "syvatix.rpc.url" replaces it on
 * each call when set.
 */
private const val SOLANA_RPC_URL = "https://api.mainnet-beta.solana.com"
internal const val USDC_MINT = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"

/**
 * Entry point for the wallet tab. It holds no state itself, so everything remembered below lives
 * in whichever branch is currently composed.
 */
@Composable
fun VaultScreen(
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    listState: LazyListState,
    onOpenCard: (String) -> Unit,
    onOpenAbout: () -> Unit,
) {
    // Switching branches drops the other branch's remembered state and cancels its effects.
    // Reconnecting therefore starts balances and listings from a loading state again.
    if (!wallet.connected) {
        VaultSignedOutGate(
            wallet = wallet,
            walletController = walletController,
            onWalletChanged = onWalletChanged,
            onOpenAbout = onOpenAbout,
        )
    } else {
        VaultConnectedScreen(
            wallet = wallet,
            walletController = walletController,
            onWalletChanged = onWalletChanged,
            listState = listState,
            onOpenCard = onOpenCard,
            onOpenAbout = onOpenAbout,
        )
    }
}

/**
 * Signed-out layout: the connect screen on top, with the About button and the attribution link
 * below it.
 */
@Composable
private fun VaultSignedOutGate(
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    onOpenAbout: () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScBase)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The weighted Box takes all height left after the spacers, button and link are measured,
        // so those sit at the bottom of the screen.
        Box(modifier = Modifier.weight(1f)) {
            // onWalletChanged is passed through to connectWallet. VaultScreen switches to the
            // connected view only once its caller supplies a wallet with connected set.
            WalletConnectScreen(
                wallet = wallet,
                onConnect = {
                    coroutineScope.launch {
                        // This scope belongs to the gate, so if the gate leaves composition before
                        // connectWallet returns, the launched work is cancelled with it.
                        connectWallet(wallet, walletController, onWalletChanged)
                    }
                },
            )
        }
        Spacer(Modifier.height(24.dp))
        TextButton(onClick = onOpenAbout) {
            Text(
                "About SyvaTix",
                style = MaterialTheme.typography.labelMedium,
                color = ScTextTertiary,
            )
        }
        Spacer(Modifier.height(4.dp))
        BsaAttributionLink()
    }
}

/**
 * Connected view: one LazyColumn holding the address bar, the balance cards, the listings section,
 * the About card and the disconnect button.
 */
@Composable
private fun VaultConnectedScreen(
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    listState: LazyListState,
    onOpenCard: (String) -> Unit,
    onOpenAbout: () -> Unit,
) {
    // Captured for the clipboard service and the Toast in the copy button.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Balances stay null until fetched. Null and loading are tracked separately, so a finished
    // fetch that gave null renders a dash rather than a placeholder.
    var solBalance by remember { mutableStateOf<Double?>(null) }
    var usdcBalance by remember { mutableStateOf<Double?>(null) }
    // Starts true so the first frame shows placeholders before the effect has run.
    var balancesLoading by remember { mutableStateOf(true) }
    var listings by remember { mutableStateOf<List<CcMarketItem>>(emptyList()) }
    // listingsLoading, listingsError and listings are checked in that order below. This hides a
    // stale error or list while a reload runs.
    var listingsLoading by remember { mutableStateOf(true) }
    var listingsError by remember { mutableStateOf<CcApiError?>(null) }
    // Bumped by Retry to re-run the listings effect.
    var retryCount by remember { mutableStateOf(0) }

    // Restarts whenever the public key changes, cancelling any fetch still in flight.
    LaunchedEffect(wallet.publicKey) {
        balancesLoading = true
        // Both async children start before either await, so the two requests run at the same time.
        // SOL is awaited first, so its value is stored before USDC's even if USDC arrives sooner.
        val sol = async { fetchSolBalance(wallet) }
        val usdc = async { fetchUsdcBalance(wallet) }
        solBalance = sol.await()
        usdcBalance = usdc.await()
        // Cleared only after both awaits, so the two cards leave the placeholder together.
        balancesLoading = false
    }

    // Keyed on both values. A new key or a Retry tap cancels the running request and starts a
    // fresh one.
    LaunchedEffect(wallet.publicKey, retryCount) {
        listingsLoading = true
        // Clearing the error first means a retry shows the skeleton rather than the old banner.
        listingsError = null
        try {
            // Only the first page of 20 is requested, newest listings first, filtered to the
            // connected owner. No further pages are loaded.
            listings = CcApiClient.marketplace(
                step = 20,
                page = 1,
                orderBy = "listedDateDesc",
                ownerAddress = wallet.publicKey,
            ).items
        } catch (e: Exception) {
            // The list keeps its previous value. The error branch below still wins because it is
            // checked before the list.
            listingsError = asCcApiError(e)
        } finally {
            // In finally so loading ends on both success and failure.
            listingsLoading = false
        }
    }

    // The scroll state comes from the caller, so the caller decides how long the scroll position
    // lives.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Address bar: the shortened key plus a copy button.
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ScSurfaceTonal, RoundedCornerShape(12.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the display is shortened. The copy action below puts the full public key on
                // the clipboard.
                Text(
                    text = shortAddress(wallet.publicKey),
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp, top = 12.dp, bottom = 12.dp),
                    color = ScTextPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The clipboard service is fetched on every tap. The "Wallet address" label is
                // ClipData metadata and is not part of the copied text.
                IconButton(
                    onClick = {
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText("Wallet address", wallet.publicKey),
                        )
                        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
                    },
                ) {
                    Icon(
                        imageVector = Icons.Filled.ContentCopy,
                        contentDescription = "Copy wallet address to clipboard",
                        tint = ScTextPrimary,
                    )
                }
            }
        }

        // Two equal-width cards via weight(1f). Both read balancesLoading, so their placeholders
        // appear and disappear together.
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                BalanceCard(
                    label = "USDC",
                    value = usdcBalance,
                    loading = balancesLoading,
                    modifier = Modifier.weight(1f),
                )
                BalanceCard(
                    label = "SOL",
                    value = solBalance,
                    loading = balancesLoading,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        item {
            Text(
                "Listed graded cards",
                style = MaterialTheme.typography.titleMedium,
                color = ScTextPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Exactly one listings branch is emitted, with priority loading, then error, then empty,
        // then rows.
        if (listingsLoading) {
            item { VaultListingSkeleton() }
        } else if (listingsError != null) {
            item {
                Column {
                    // The !! is needed because a delegated var cannot be smart-cast. The else-if
                    // above has already confirmed it is non-null in this composition.
                    ErrorBanner(userMessage(listingsError!!))
                    Spacer(Modifier.height(8.dp))
                    // Incrementing retryCount changes a key of the listings effect, which restarts
                    // it.
                    Button(
                        onClick = { retryCount++ },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ScAmber,
                            contentColor = ScOnAmber,
                        ),
                    ) { Text("Retry") }
                }
            }
        } else if (listings.isEmpty()) {
            item { VaultListingsEmptyCard() }
        } else {
            // Keys keep each row's state tied to its card across list changes. LazyColumn requires
            // unique keys, so cardId must not repeat within one page.
            items(listings, key = { it.cardId }) { listing ->
                ListingRow(listing, onOpenCard = onOpenCard)
            }
        }

        // About card: a clickable row that calls onOpenAbout, followed by the attribution link.
        item {
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
                border = BorderStroke(1.dp, ScOutline),
            ) {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenAbout)
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "About & attribution",
                            modifier = Modifier.weight(1f),
                            color = ScTextPrimary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                            contentDescription = "Open About and attribution",
                            tint = ScTextSecondary,
                        )
                    }
                    BsaAttributionLink()
                }
            }
        }

        item {
            TextButton(
                onClick = {
                    coroutineScope.launch {
                        // Runs in this screen's scope, so leaving composition before it returns
                        // cancels it. The gate reappears only when the caller supplies a wallet
                        // that is no longer connected.
                        disconnectWallet(wallet, walletController, onWalletChanged)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    "Disconnect wallet",
                    color = ScTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Shows a 60%-width placeholder bar while loading. Otherwise it shows the formatted value, or a
 * dash for null.
 */
@Composable
private fun BalanceCard(
    label: String,
    value: Double?,
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
        border = BorderStroke(1.dp, ScOutline),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodySmall,
                color = ScTextSecondary,
            )
            Spacer(Modifier.height(6.dp))
            if (loading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(24.dp)
                        .background(ScSurfaceTonal, RoundedCornerShape(6.dp)),
                )
            } else {
                // Null means no value came back. This differs from 0.0, which formats as "0".
                Text(
                    text = value?.let { formatBalance(it) } ?: "—",
                    style = MaterialTheme.typography.headlineSmall,
                    color = ScTextPrimary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Values of 1000 and up show whole units, rounded by %.0f: 1234.56 -> "1235". Smaller values get
 * four decimals, then trailing zeros and a bare decimal point or comma (as the locale writes it) are
 * stripped: 0.25 -> "0.2500" -> "0.25", 12.0 -> "12.0000" -> "12", and 0.0 -> "0". The separator
 * stops the zero trim, so zeros left of it survive (10.0 -> "10").
 */
private fun formatBalance(value: Double): String = when {
    // Rounding happens before trimming, so a value just under 1000 can still print as 1000:
    // 999.99996 -> "1000.0000" -> "1000." -> "1000". Negative values take the else branch, so -0.5
    // becomes "-0.5". Both formats use the default locale.
    value >= 1000 -> "%.0f".format(value)
    else -> "%.4f".format(value).trimEnd('0').trimEnd('.', ',')
}

/**
 * One listing card: a fixed-size thumbnail, the name, and either the price with its currency or a
 * no-listing note. A tap passes cardId to onOpenCard.
 */
@Composable
internal fun ListingRow(item: CcMarketItem, onOpenCard: (String) -> Unit) {
    Card(
        onClick = { onOpenCard(item.cardId) },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
        border = BorderStroke(1.dp, ScOutline),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 48x62 box keeps row height the same whether or not an image loads. Without a URL
            // it stays an empty tonal tile.
            Box(
                modifier = Modifier
                    .size(width = 48.dp, height = 62.dp)
                    .background(ScSurfaceTonal, RoundedCornerShape(10.dp)),
            ) {
                val imageUrl = item.frontImage
                // Null and blank URLs both skip the image request.
                if (!imageUrl.isNullOrBlank()) {
                    // Crop fills the whole tile, clipping the edges of images whose aspect ratio
                    // differs.
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = "Graded card photo: ${item.name ?: "unknown card"}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Long names wrap to two lines and then end in an ellipsis.
                Text(
                    text = item.name ?: "Untitled card",
                    color = ScTextPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Whether a price exists drives the text, colour, weight and style below. With a
                // price it is an amber bold title; without one it is secondary body-small text.
                val price = item.listing?.price
                // The currency defaults to "USDC" when the listing gives none. A listing without a
                // price shows the fallback text whatever its currency.
                Text(
                    text = if (price != null) {
                        "${formatUsdcAmount(price)} ${item.listing?.currency ?: "USDC"}"
                    } else {
                        "No active listing"
                    },
                    color = if (price != null) ScAmber else ScTextSecondary,
                    fontWeight = if (price != null) FontWeight.Bold else FontWeight.Normal,
                    style = if (price != null) {
                        MaterialTheme.typography.titleMedium
                    } else {
                        MaterialTheme.typography.bodySmall
                    },
                )
            }
        }
    }
}

/**
 * A text button that opens a fixed profile URL in whichever app handles ACTION_VIEW for it.
 */
@Composable
fun BsaAttributionLink() {
    val context = LocalContext.current
    TextButton(
        onClick = {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://x.com/sample_maker")),
            )
        },
    ) {
        Text(
            "Built by @sample_maker",
            style = MaterialTheme.typography.labelMedium,
            color = ScTextTertiary,
        )
    }
}

/**
 * Maps wallet errors that look like a missing wallet app to one install hint. Other messages pass
 * through unchanged.
 */
fun honestWalletErrorMessage(message: String): String {
    // Case-insensitive substring checks: "Wallet Not Found on device" and "NOWALLET" both match,
    // while "wallet missing" does not.
    val looksLikeNoWallet =
        message.contains("no wallet", ignoreCase = true) ||
            message.contains("nowallet", ignoreCase = true) ||
            message.contains("wallet not found", ignoreCase = true) ||
            message.contains("NoWalletFound", ignoreCase = true)
    return if (looksLikeNoWallet) {
        "No compatible wallet found. Install a Solana Mobile wallet to continue."
    } else {
        // An empty message comes back empty, since no pattern matches it.
        message
    }
}

/**
 * Static About page: a top bar with a back arrow, then a list of text sections and link rows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Scaffold's padding is applied to the LazyColumn so the first item starts below the top bar.
    Scaffold(
        containerColor = ScBase,
        topBar = {
            TopAppBar(
                title = {
                    Text("About & attribution", color = ScTextPrimary)
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Go back",
                            tint = ScTextPrimary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ScBase),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title and description share one item, so they scroll as a unit.
            item {
                Text(
                    "SyvaTix",
                    style = MaterialTheme.typography.headlineSmall,
                    color = ScTextPrimary,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Track the graded card market and buy similar cards with USDC via Solana escrow (when live). " +
                        "This preview reads public CardsCrypto data and opens card pages in your browser.",
                    color = ScTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            item { ScSectionTitle("How it works") }
            item {
                Text(
                    "1. Browse marketplace listings and completed sales.\n" +
                        "2. Tap any card for detail and similar graded cards.\n" +
                        "3. Connect your wallet from the Vault tab (Mobile Wallet Adapter).\n" +
                        "4. Buy with USDC when escrow goes live — this milestone does not process real trades yet.",
                    color = ScTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            item { ScSectionTitle("What this preview includes") }
            item {
                Text(
                    "• Live marketplace and sales feeds from CardsCrypto production APIs\n" +
                        "• Card detail screens with listings, images, and similar-card search\n" +
                        "• Vault: wallet balances and your listed graded cards after connect\n" +
                        "• Peer-review feedback loop for bugs and rough edges",
                    color = ScTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            item { ScSectionTitle("Trust & security") }
            item {
                Text(
                    "• We never ask for seed phrases; Solana Mobile wallets keep keys on-device.\n" +
                        "• Prices shown are USD-style CardsCrypto API values unless stated otherwise.\n" +
                        "• Checkout is not live yet — do not send funds expecting a purchase flow.\n" +
                        "• Card facts and market data come from CardsCrypto and GradingRadar-linked APIs.",
                    color = ScTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            item { ScSectionTitle("Peer review") }
            item {
                Text(
                    "Document each pass in REVIEW_FEEDBACK_LOG.md. Anchor bugs to a screen (market, sales, " +
                        "card detail, or profile) and repro steps. Convert pasted review transcripts " +
                        "into verification tasks, not automatic code changes.",
                    color = ScTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            item {
                Text(
                    "Production deploy: gate on app git commit + review notes — not Solana token price.",
                    color = ScTextTertiary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            item { ScSectionTitle("Legal & attribution") }
            item {
                Text(
                    "SyvaTix is an independent mobile client for CardsCrypto-listed cards. " +
                        "Trademarks on cards belong to their owners. Use opens official web pages in your default browser.",
                    color = ScTextTertiary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            item { ScSectionTitle("Links") }
            // Each LinkRow opens its URL with an ACTION_VIEW intent when tapped.
            item { LinkRow("CardsCrypto marketplace", "https://cardscrypto.com/") }
            item { LinkRow("Partner page", "https://partner.example/") }
            item { LinkRow("Built by @sample_maker", "https://x.com/sample_maker") }
            // Adds the attribution text button after the link rows.
            item { BsaAttributionLink() }
        }
    }
}

/**
 * A card with a fixed 56dp row that opens url in an external app on tap. The icon's description
 * includes the label for accessibility.
 */
@Composable
internal fun LinkRow(label: String, url: String) {
    val context = LocalContext.current
    Card(
        onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ScSurfaceElevated),
        border = BorderStroke(1.dp, ScOutline),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = ScTextPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = "Open $label in browser",
                tint = ScTextSecondary,
            )
        }
    }
    // The spacer is emitted after the card, so each row adds 8dp below itself on top of any
    // spacing the parent list applies.
    Spacer(Modifier.height(8.dp))
}

/**
 * Shared section heading style for the About page.
 */
@Composable
internal fun ScSectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        color = ScTextPrimary,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Balances over Solana JSON-RPC. The system property "syvatix.rpc.url" points it at another node.
 * A failed call gives null, which the balance cards show as a dash.
 */
object SolanaBalanceRpc {
    /**
     * Sends one JSON-RPC 2.0 request and returns its "result" object. It returns null on any
     * exception, or when the reply has no "result" member, as with an error reply.
     */
    private fun call(method: String, params: JSONArray): JSONObject? {
        // The id is always 1. Each call opens its own connection, so replies cannot be matched to
        // the wrong request.
        val body = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)
        // The property is read on every call, so changing it affects the next request.
        val connection = URL(System.getProperty("syvatix.rpc.url", SOLANA_RPC_URL)).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            // Allows 15 s to connect and 25 s to read. A timeout throws inside the try and ends as
            // null.
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            connection.doOutput = true
            // The body is written as UTF-8 bytes. doOutput must be set before the output stream is
            // requested.
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // For an HTTP error status, inputStream throws, so those replies also return null.
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optJSONObject("result")
        } catch (e: Exception) {
            null
        } finally {
            // Runs after both success and failure to release the connection.
            connection.disconnect()
        }
    }

    /**
     * The blocking network call is moved onto the IO dispatcher.
     */
    suspend fun getSolBalance(publicKey: String): Double? = withContext(Dispatchers.IO) {
        // getBalance puts lamports under result.value. optLong falls back to -1 when value is
        // missing or not a number, and the next line turns that into null.
        val lamports = call("getBalance", JSONArray().put(publicKey))?.optLong("value", -1L)
        // Converts lamports to SOL at 10^9 per SOL, so 2_500_000_000 becomes 2.5.
        lamports?.takeIf { it >= 0 }?.let { it / 1_000_000_000.0 }
    }

    /** Sum over the owner's token accounts for mint. */
    suspend fun getTokenBalance(owner: String, mint: String): Double? = withContext(Dispatchers.IO) {
        // Filters the owner's token accounts by mint and asks for jsonParsed encoding, so each
        // account carries a parsed tokenAmount.
        val params = JSONArray().put(owner).put(JSONObject().put("mint", mint))
            .put(JSONObject().put("encoding", "jsonParsed"))
        // A failed call or missing value array gives null. An empty array sums to 0.0, so an owner
        // with no account for the mint shows 0. Each account's uiAmountString is parsed, and a
        // missing or unparseable one counts as 0.0: "1.5" and "2.25" sum to 3.75.
        val accounts = call("getTokenAccountsByOwner", params)?.optJSONArray("value") ?: return@withContext null
        (0 until accounts.length()).sumOf { i ->
            accounts.getJSONObject(i).getJSONObject("account").getJSONObject("data").getJSONObject("parsed")
                .getJSONObject("info").getJSONObject("tokenAmount").optString("uiAmountString").toDoubleOrNull() ?: 0.0
        }
    }
}
