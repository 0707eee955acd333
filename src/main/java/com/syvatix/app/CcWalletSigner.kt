/*
 * Signs one transaction through the Solana Mobile Wallet Adapter and returns the signed payload as
 * Base64 without line breaks. Each call builds a fresh adapter, gives it any auth token stored in
 * the shared preferences, checks that the wallet lists transaction version 0, and then asks the
 * wallet to sign. Failures are thrown as CcSignerException, and lastFailureWasUserCancel mirrors
 * the exception's flag so callers can still read it after the throw.
 */
package com.syvatix.app

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult

/**
 * Small wrapper around the Solana Mobile Wallet Adapter that signs prepared
 * unsigned transactions and returns the signed bytes as Base64.
 */
class CcWalletSigner(
    private val sender: ActivityResultSender,
    private val prefs: SharedPreferences,
) {
    companion object {
        const val AUTH_TOKEN_KEY = "auth_token"
    }

    /**
     * Reset to false at the start of each call; only a Failure result can set it to true.
     */
    var lastFailureWasUserCancel: Boolean = false
        private set

    suspend fun signTransaction(transactionBytes: ByteArray): String {
        val identity = ConnectionIdentity(
            identityUri = Uri.parse("https://wallet-identity.example"),
            iconUri = Uri.parse("favicon.ico"),
            identityName = "Slab Scout",
        )
        val adapter = MobileWalletAdapter(connectionIdentity = identity)
        adapter.blockchain = Solana.Mainnet
        adapter.authToken = prefs.getString(AUTH_TOKEN_KEY, null)
        lastFailureWasUserCancel = false

        val result = adapter.transact(sender) {
            val capabilities = getCapabilities()
            // The marketplace builder produces legacy (version 0) transactions.
            val versions = capabilities.supportedTransactionVersions ?: emptyArray()
            // Versions can arrive as any Number, so each one is compared by its integer value; a
            // missing list counts as empty and so fails the check.
            if (versions.none { it is Number && it.toInt() == 0 }) {
                throw IllegalStateException(
                    "Wallet does not support legacy transaction version 0 required by the marketplace builder"
                )
            }
            // Only one transaction is sent, so the first signed payload is the result.
            signTransactions(arrayOf(transactionBytes)).signedPayloads.first()
        }

        return when (result) {
            is TransactionResult.Success -> Base64.encodeToString(result.payload, Base64.NO_WRAP)
            is TransactionResult.NoWalletFound -> {
                lastFailureWasUserCancel = false
                throw CcSignerException(
                    result.message ?: "No compatible wallet found",
                    userCancel = false,
                )
            }
            is TransactionResult.Failure -> {
                val message = result.message ?: "Wallet request failed"
                // Cancellation is inferred from the message text; for example, User rejected
                // request matches reject and counts as cancelled.
                val cancelled = message.contains("cancel", ignoreCase = true) ||
                    message.contains("denied", ignoreCase = true) ||
                    message.contains("reject", ignoreCase = true)
                lastFailureWasUserCancel = cancelled
                throw CcSignerException(message, userCancel = cancelled)
            }
        }
    }
}
