package com.syvatix.app

import android.content.SharedPreferences
import android.net.Uri
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult

/**
 * Connects and disconnects the wallet through the Mobile Wallet Adapter. The public key and the
 * auth token live in the "wallet" preferences, where CcWalletSigner reads the token.
 */
class WalletController(
    private val sender: ActivityResultSender,
    private val prefs: SharedPreferences,
) {
    companion object {
        const val PUBLIC_KEY_KEY = "public_key"
    }

    private fun adapter() = MobileWalletAdapter(
        connectionIdentity = ConnectionIdentity(
            identityUri = Uri.parse("https://wallet-identity.example"),
            iconUri = Uri.parse("favicon.ico"),
            identityName = "Slab Scout",
        ),
    ).apply {
        blockchain = Solana.Mainnet
        authToken = prefs.getString(CcWalletSigner.AUTH_TOKEN_KEY, null)
    }

    /** The wallet saved by the last connect, or a signed-out state. */
    fun load(): WalletState {
        val publicKey = prefs.getString(PUBLIC_KEY_KEY, null)
        return if (publicKey.isNullOrBlank()) WalletState() else WalletState(connected = true, publicKey = publicKey)
    }

    suspend fun connect(): WalletState =
        when (val result = adapter().transact(sender) { authResult -> authResult }) {
            is TransactionResult.Success -> {
                val publicKey = Base58Codec.encode(result.payload.publicKey)
                prefs.edit()
                    .putString(PUBLIC_KEY_KEY, publicKey)
                    .putString(CcWalletSigner.AUTH_TOKEN_KEY, result.payload.authToken)
                    .apply()
                WalletState(connected = true, publicKey = publicKey)
            }
            is TransactionResult.NoWalletFound -> WalletState(error = result.message ?: "No wallet found")
            is TransactionResult.Failure -> WalletState(error = result.message ?: "Wallet connection failed")
        }

    /** Revokes the auth token with the wallet and forgets the key and token here either way. */
    suspend fun disconnect(): WalletState {
        adapter().disconnect(sender)
        prefs.edit().remove(PUBLIC_KEY_KEY).remove(CcWalletSigner.AUTH_TOKEN_KEY).apply()
        return WalletState()
    }
}
