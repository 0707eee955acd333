// Stand-in for the Mobile Wallet Adapter client library, which no registry here serves: only the
// members the app calls, written from its callers. The wallet app behind it is StandInWallet.
package com.solana.mobilewalletadapter.clientlib

import android.net.Uri
import androidx.activity.ComponentActivity

/** Holds the activity that a real client launches the wallet from. */
class ActivityResultSender(val activity: ComponentActivity)

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

class Blockchain(val id: String)

object Solana {
    val Mainnet = Blockchain("solana:mainnet")
}

class AuthorizationResult(val authToken: String, val publicKey: ByteArray, val accountLabel: String?)

class GetCapabilitiesResult(val supportedTransactionVersions: Array<Any>?)

class SignPayloadsResult(val signedPayloads: Array<ByteArray>)

/** What a block passed to transact can ask of the wallet during one session. */
interface AdapterOperations {
    suspend fun getCapabilities(): GetCapabilitiesResult
    suspend fun signTransactions(transactions: Array<ByteArray>): SignPayloadsResult
}

sealed class TransactionResult<T> {
    class Success<T>(val payload: T, val authResult: AuthorizationResult) : TransactionResult<T>()
    class Failure<T>(val message: String?, val e: Exception) : TransactionResult<T>()
    class NoWalletFound<T>(val message: String?) : TransactionResult<T>()
}

class MobileWalletAdapter(val connectionIdentity: ConnectionIdentity) {
    var blockchain: Blockchain = Solana.Mainnet
    var authToken: String? = null

    /** Authorizes (or reauthorizes with authToken), then runs block in the wallet session. */
    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend AdapterOperations.(AuthorizationResult) -> T,
    ): TransactionResult<T> {
        val wallet = StandInWallet.find() ?: return TransactionResult.NoWalletFound("No wallet found")
        return try {
            val auth = wallet.authorize(connectionIdentity.identityName, authToken)
            authToken = auth.authToken
            TransactionResult.Success(wallet.session().block(auth), auth)
        } catch (e: Exception) {
            TransactionResult.Failure(e.message, e)
        }
    }

    /** Deauthorizes authToken with the wallet. */
    suspend fun disconnect(sender: ActivityResultSender): TransactionResult<Unit> {
        val wallet = StandInWallet.find() ?: return TransactionResult.NoWalletFound("No wallet found")
        authToken?.let(wallet::deauthorize)
        authToken = null
        return TransactionResult.Success(Unit, AuthorizationResult("", wallet.publicKey, null))
    }
}
