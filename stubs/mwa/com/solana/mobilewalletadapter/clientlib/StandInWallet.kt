// Stand-in for a wallet app on the device, which no machine here has: one Ed25519 key from a fixed
// seed, auth tokens it issues and later accepts, legacy transactions signed into slot 0.
// System property "mwa.wallet": "absent" (no wallet installed) or "decline" (the user rejects).
package com.solana.mobilewalletadapter.clientlib

import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.NamedParameterSpec
import java.util.UUID

class StandInWallet private constructor() {
    companion object {
        private val instance by lazy { StandInWallet() }

        fun find(): StandInWallet? =
            if (System.getProperty("mwa.wallet") == "absent") null else instance
    }

    // The JDK's own provider: under Robolectric another one comes first, whose generator takes no seed.
    private val keyPair = KeyPairGenerator.getInstance("Ed25519", "SunEC").apply {
        val seed = ByteArray(32) { (it + 1).toByte() }
        initialize(NamedParameterSpec.ED25519, object : SecureRandom() {
            override fun nextBytes(bytes: ByteArray) { seed.copyInto(bytes) }
        })
    }.generateKeyPair()

    /** The raw 32-byte key: the X.509 encoding of an Ed25519 key ends with it. */
    val publicKey: ByteArray = keyPair.public.encoded.let { it.copyOfRange(it.size - 32, it.size) }
    private val issuedTokens = mutableSetOf<String>()

    private fun checkApproved() {
        if (System.getProperty("mwa.wallet") == "decline") throw IllegalStateException("Request rejected by user")
    }

    @Synchronized
    fun authorize(identityName: String, authToken: String?): AuthorizationResult {
        if (authToken == null || authToken !in issuedTokens) checkApproved()
        val token = authToken?.takeIf { it in issuedTokens } ?: UUID.randomUUID().toString().also { issuedTokens += it }
        return AuthorizationResult(token, publicKey, identityName)
    }

    @Synchronized
    fun deauthorize(authToken: String) {
        issuedTokens -= authToken
    }

    fun session() = object : AdapterOperations {
        override suspend fun getCapabilities() = GetCapabilitiesResult(arrayOf("legacy", 0))

        override suspend fun signTransactions(transactions: Array<ByteArray>): SignPayloadsResult {
            checkApproved()
            return SignPayloadsResult(Array(transactions.size) { sign(transactions[it]) })
        }
    }

    /** Signs the message that follows the signature slots and writes the signature into slot 0. */
    private fun sign(transaction: ByteArray): ByteArray {
        val slots = transaction[0].toInt()
        require(slots in 1..127) { "Not a transaction with a signature slot" }
        val messageStart = 1 + 64 * slots
        val signature = Signature.getInstance("Ed25519", "SunEC").run {
            initSign(keyPair.private)
            update(transaction, messageStart, transaction.size - messageStart)
            sign()
        }
        return transaction.copyOf().also { signature.copyInto(it, destinationOffset = 1) }
    }
}
