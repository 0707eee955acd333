/*
 * Builds the app's root Compose UI: it creates the wallet signer and the welcome and watchlist
 * stores, holds all navigation, filter and scroll state, and picks one screen to draw. SyvaTixApp
 * chooses between the offers, detail and About routes pushed over the tabbed shell, and MainShell
 * draws the bars and the selected tab. Child screens never change this state themselves; they call
 * back with new values, which SyvaTixApp stores, and recomposition then picks the route again.
 * Back handlers clear the pushed routes in the same priority order used to pick them, and a
 * welcome overlay can sit over whichever route is showing.
 */
package com.syvatix.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import kotlinx.coroutines.launch

/**
 * Reading this outside a provider throws. SyvaTixApp provides it around every route.
 */
val LocalShellListState = compositionLocalOf<LazyListState> {
    error("No LocalShellListState provided")
}

/**
 * Owns every piece of shell state; the routes and MainShell get values and callbacks only, so
 * wallet changes made on the detail screen and in the Vault tab both land in the one walletState
 * held here.
 */
@Composable
fun SyvaTixApp(
    walletController: WalletController,
    sender: ActivityResultSender,
) {
    SyvaTixTheme {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Without keys, each store is built once when this composable enters composition and is
        // reused across recompositions, so the detail route and the Watchlist tab share one
        // watchlistStore.
        val welcomeMarkerStore = remember { WelcomeMarkerStore(context) }
        val watchlistStore = remember { WatchlistStore(context) }
        // Keyed on sender, so a new ActivityResultSender builds a new signer, while recompositions
        // with the same sender keep the old one; it reads and writes the private "wallet"
        // preferences file.
        val signer = remember(sender) {
            CcWalletSigner(
                sender = sender,
                prefs = context.getSharedPreferences("wallet", Context.MODE_PRIVATE),
            )
        }

        // load() runs only on first composition; after that the value changes only through the
        // onWalletChanged callbacks passed to the detail route and MainShell.
        var walletState by remember { mutableStateOf(walletController.load()) }
        // rememberSaveable keeps the tab, market filters and search text across configuration
        // changes, while the pushed-route flags below use plain remember.
        var selectedTab by rememberSaveable { mutableStateOf(MainTab.Market) }
        var marketSort by rememberSaveable { mutableStateOf("listedPriceAsc") }
        var marketCategory by rememberSaveable { mutableStateOf("All") }
        var marketMaxPriceCents by rememberSaveable { mutableStateOf<Int?>(null) }
        var searchQuery by rememberSaveable { mutableStateOf("") }
        // Three states: null until the marker read finishes, then true or false; the overlay draws
        // only on true, so nothing shows while the read is pending.
        var showWelcome by remember { mutableStateOf<Boolean?>(null) }

        // Detail screens and the About page are pushed over the shell. Held in state so system
        // back (and detail→offers→back) pops them in order instead of exiting the app.
        var aboutOpen by remember { mutableStateOf(false) }
        var detailCardId by remember { mutableStateOf<String?>(null) }
        var offersCardId by remember { mutableStateOf<String?>(null) }

        // Scroll states are hoisted here because MainShell composes only the selected tab, so a
        // screen that owned its own state would lose its scroll position on every tab switch.
        val marketGridState = rememberLazyGridState()
        val watchlistListState = rememberLazyListState()
        val vaultListState = rememberLazyListState()
        val shellListState = rememberLazyListState()

        // Deepest pushed view closes first: offers sits on detail, detail sits on the shell.
        BackHandler(enabled = offersCardId != null) { offersCardId = null }
        BackHandler(enabled = offersCardId == null && detailCardId != null) { detailCardId = null }
        BackHandler(enabled = detailCardId == null && aboutOpen) { aboutOpen = false }

        // Unit key runs this once per entry into composition; the overlay turns on only when
        // readOnce() yields false, and any other result leaves it off.
        LaunchedEffect(Unit) {
            showWelcome = welcomeMarkerStore.readOnce() == false
        }

        // The overlay is drawn after the routes in this Box, so it stacks on top of them.
        Box(modifier = Modifier.fillMaxSize().background(ScBase)) {
            // Provided here so every route, not just MainShell, can read the shared shell list
            // state through LocalShellListState.
            CompositionLocalProvider(LocalShellListState provides shellListState) {
                // Branch order sets priority offers, detail, About, shell, the same order the back
                // handlers pop in; an open About page stays set under a detail route and shows
                // again once detail closes.
                when {
                    offersCardId != null -> {
                        CcOffersRoute(
                            assetId = offersCardId!!,
                            onBack = { offersCardId = null },
                        )
                    }
                    detailCardId != null -> {
                        CcCardDetailRoute(
                            assetId = detailCardId!!,
                            walletState = walletState,
                            controller = walletController,
                            signer = signer,
                            watchlistStore = watchlistStore,
                            sender = sender,
                            onClose = { detailCardId = null },
                            onWalletChanged = { walletState = it },
                            onBrowseOffers = { offersCardId = detailCardId },
                        )
                    }
                    aboutOpen -> {
                        AboutScreen(onBack = { aboutOpen = false })
                    }
                    else -> {
                        MainShell(
                            selectedTab = selectedTab,
                            onSelectTab = { selectedTab = it },
                            wallet = walletState,
                            walletController = walletController,
                            signer = signer,
                            onWalletChanged = { walletState = it },
                            onOpenCard = { detailCardId = it },
                            onOpenAbout = { aboutOpen = true },
                            marketGridState = marketGridState,
                            marketSort = marketSort,
                            onMarketSortChange = { marketSort = it },
                            marketCategory = marketCategory,
                            onMarketCategoryChange = { marketCategory = it },
                            marketMaxPrice = marketMaxPriceCents,
                            onMarketMaxPriceChange = { marketMaxPriceCents = it },
                            searchQuery = searchQuery,
                            onSearchQueryChange = { searchQuery = it },
                            watchlistStore = watchlistStore,
                            watchlistListState = watchlistListState,
                            vaultListState = vaultListState,
                        )
                    }
                }
            }

            if (showWelcome == true) {
                WelcomeAnimationOverlay(
                    onComplete = {
                        scope.launch {
                            welcomeMarkerStore.markCompleted()
                            showWelcome = false
                        }
                    },
                )
            }
        }
    }
}

/**
 * Stateless: it draws a top bar whose title follows the tab, a bottom bar with one item per
 * MainTab, and the selected tab's screen, passing every value and callback through from SyvaTixApp
 * unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainShell(
    selectedTab: MainTab,
    onSelectTab: (MainTab) -> Unit,
    wallet: WalletState,
    walletController: WalletController,
    signer: CcWalletSigner,
    onWalletChanged: (WalletState) -> Unit,
    onOpenCard: (String) -> Unit,
    onOpenAbout: () -> Unit,
    marketGridState: LazyGridState,
    marketSort: String,
    onMarketSortChange: (String) -> Unit,
    marketCategory: String,
    onMarketCategoryChange: (String) -> Unit,
    marketMaxPrice: Int?,
    onMarketMaxPriceChange: (Int?) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    watchlistStore: WatchlistStore,
    watchlistListState: LazyListState,
    vaultListState: LazyListState,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = if (selectedTab == MainTab.Market) "Slab Scout" else selectedTab.label,
                        color = ScTextPrimary,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ScBase,
                    titleContentColor = ScTextPrimary,
                ),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = ScSurfaceElevated) {
                // Items follow MainTab declaration order; the icon when below is an expression, so
                // a new MainTab entry will not compile until it gets an icon.
                MainTab.entries.forEach { item ->
                    NavigationBarItem(
                        selected = selectedTab == item,
                        onClick = { onSelectTab(item) },
                        icon = {
                            Icon(
                                imageVector = when (item) {
                                    MainTab.Market -> Icons.Filled.Storefront
                                    MainTab.Search -> Icons.Filled.Search
                                    MainTab.Watchlist -> Icons.Filled.Bookmark
                                    MainTab.Vault -> Icons.Filled.AccountBalanceWallet
                                },
                                contentDescription = item.label,
                            )
                        },
                        label = { Text(item.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = ScAmber,
                            selectedTextColor = ScAmber,
                            indicatorColor = ScAmber.copy(alpha = 0.24f),
                            unselectedIconColor = ScTextSecondary,
                            unselectedTextColor = ScTextSecondary,
                        ),
                    )
                }
            }
        },
        containerColor = ScBase,
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // Only the selected screen is in composition; switching tabs disposes the previous
            // one, and only the list, grid and filter state hoisted above it survives.
            when (selectedTab) {
                MainTab.Market -> {
                    MarketScreen(
                        marketGridState = marketGridState,
                        marketSort = marketSort,
                        onMarketSortChange = onMarketSortChange,
                        marketCategory = marketCategory,
                        onMarketCategoryChange = onMarketCategoryChange,
                        marketMaxPriceCents = marketMaxPrice,
                        onMarketMaxPriceChange = onMarketMaxPriceChange,
                        onOpenCard = onOpenCard,
                    )
                }
                MainTab.Search -> {
                    SearchScreen(
                        query = searchQuery,
                        onQueryChange = onSearchQueryChange,
                        onOpenCard = onOpenCard,
                    )
                }
                MainTab.Watchlist -> {
                    WatchScreen(
                        watchlistStore = watchlistStore,
                        listState = watchlistListState,
                        onOpenCard = onOpenCard,
                    )
                }
                // Vault is the only tab given the wallet, its controller and the About opener; its
                // wallet updates go back up to walletState, which the detail route also reads.
                MainTab.Vault -> {
                    VaultScreen(
                        wallet = wallet,
                        walletController = walletController,
                        onWalletChanged = onWalletChanged,
                        listState = vaultListState,
                        onOpenCard = onOpenCard,
                        onOpenAbout = onOpenAbout,
                    )
                }
            }
        }
    }
}
