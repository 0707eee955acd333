/*
 * Wraps the backend's card marketplace routes as suspend functions. Each one builds a query string
 * or JSON body, runs one blocking HTTP call through the shared request helper on the IO
 * dispatcher, and passes the response text to a parse function that returns a typed result. Buying
 * and offering are split into a build call that returns an unsigned transaction and a separate
 * broadcast call that takes a signed transaction as Base64 text.
 */
package com.syvatix.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * HTTP client for the backend's /cc routes. Every call runs on the IO dispatcher,
 * and non-2xx responses as well as transport failures surface as [CcApiError].
 */
object CcApiClient {
    /**
     * The connect limit is 15 s; the read limit is 25 s and applies to each blocking read, not to
     * the whole exchange.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 25_000

    /**
     * Read on every call, so a changed property takes effect at once; trimming trailing slashes
     * keeps "…/api/" plus "/cc/…" from producing a double slash.
     */
    private fun base(): String =
        System.getProperty("syvatix.api.url", "https://market-gateway.example/api").trimEnd('/')

    /** Marketplace listings (GET /api/cc/marketplace); a cursor takes precedence over the page number. */
    suspend fun marketplace(
        step: Int = 20,
        page: Int = 1,
        cursor: String? = null,
        orderBy: String = "listedPriceAsc",
        search: String? = null,
        ownerAddress: String? = null,
        marketplaceSource: String? = null,
        listPriceMin: Int? = null,
        listPriceMax: Int? = null
    ): CcMarketplaceResponse = withContext(Dispatchers.IO) {
        // With the defaults and no cursor this yields "step=20&page=1&orderBy=listedPriceAsc";
        // when a cursor is given, the page parameter is left out entirely.
        val query = buildList {
            add("step=$step")
            cursor?.let { add("cursor=" + URLEncoder.encode(it, "UTF-8")) }
            if (cursor == null) add("page=$page")
            add("orderBy=" + URLEncoder.encode(orderBy, "UTF-8"))
            // Null or blank text filters are omitted rather than sent empty, while price bounds
            // are only skipped when null, so a 0 bound is still sent.
            if (!search.isNullOrBlank()) add("search=" + URLEncoder.encode(search, "UTF-8"))
            if (!ownerAddress.isNullOrBlank()) add("ownerAddress=" + URLEncoder.encode(ownerAddress, "UTF-8"))
            if (!marketplaceSource.isNullOrBlank()) add("marketplaceSource=$marketplaceSource")
            listPriceMin?.let { add("listPriceMin=$it") }
            listPriceMax?.let { add("listPriceMax=$it") }
        }.joinToString("&")
        parseMarketplace(request("GET", "/cc/marketplace?$query"))
    }

    /** Single card detail (GET /api/cc/cards/{id}). */
    suspend fun card(cardId: String): CcCardDetail = withContext(Dispatchers.IO) {
        // The id is URL-encoded so characters such as "/" cannot split it into extra path
        // segments.
        parseCardDetail(request("GET", "/cc/cards/${URLEncoder.encode(cardId, "UTF-8")}"))
    }

    /** Market state of a card (GET /api/cc/cards/{id}/market). */
    suspend fun market(cardId: String): CcMarketState = withContext(Dispatchers.IO) {
        parseMarketState(
            request("GET", "/cc/cards/${URLEncoder.encode(cardId, "UTF-8")}/market")
        )
    }

    /** Existing offers for a card (POST /api/cc/cards/{id}/offers with an empty JSON body). */
    suspend fun offers(cardId: String): CcOffersResponse = withContext(Dispatchers.IO) {
        // Sending "{}" as the body makes request set a JSON Content-Type and write an output
        // stream, even though no fields are passed.
        parseOffers(
            request(
                "POST",
                "/cc/cards/${URLEncoder.encode(cardId, "UTF-8")}/offers",
                "{}"
            )
        )
    }

    /** UnsignedTransaction for a buy (POST /api/cc/buy/build). */
    suspend fun buyBuild(wallet: String, nftAddress: String, price: Double): CcUnsignedTransaction =
        withContext(Dispatchers.IO) {
            // Price is written as a JSON number from the Double, not as a string.
            parseUnsignedTransaction(
                request(
                    "POST",
                    "/cc/buy/build",
                    JSONObject()
                        .put("wallet", wallet)
                        .put("nftAddress", nftAddress)
                        .put("price", price)
                        .toString()
                )
            )
        }

    /** Relays a user-signed transaction (POST /api/cc/broadcast). */
    suspend fun broadcast(wallet: String, signedTransactionBase64: String): CcBroadcastResult =
        withContext(Dispatchers.IO) {
            parseBroadcast(
                request(
                    "POST",
                    "/cc/broadcast",
                    JSONObject()
                        .put("wallet", wallet)
                        .put("signedTransaction", signedTransactionBase64)
                        .toString()
                )
            )
        }

    /** UnsignedTransaction for placing an offer (POST /api/cc/make-offer); a blank owner wallet is omitted. */
    suspend fun makeOfferBuild(
        wallet: String,
        nftAddress: String,
        price: Double,
        ownerWallet: String? = null
    ): CcUnsignedTransaction = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("wallet", wallet)
            .put("nftAddress", nftAddress)
            .put("price", price)
        // A blank owner wallet is left out of the body, not sent as an empty value.
        if (!ownerWallet.isNullOrBlank()) body.put("ownerWallet", ownerWallet)
        parseUnsignedTransaction(request("POST", "/cc/make-offer", body.toString()))
    }

    private fun request(method: String, endpoint: String, jsonBody: String? = null): String {
        val connection = URL(base() + endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            if (jsonBody != null) connection.setRequestProperty("Content-Type", "application/json")
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            // doOutput must be set before the output stream is opened; writing the body starts the
            // request.
            if (jsonBody != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            }

            // Reading responseCode completes the exchange; for error statuses the body comes from
            // errorStream, which can be null.
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // A null stream or missing body becomes an empty string instead of failing.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (connection.responseCode !in 200..299) {
                // Any status outside 200–299 is turned into a CcApiError built from the status and
                // the raw body text.
                throw CcApiError.from(connection.responseCode, text)
            }
            return text
        } catch (error: CcApiError) {
            // Rethrown unchanged so the general handler below does not rewrap it as a network
            // error.
            throw error
        } catch (error: Exception) {
            // Other exceptions inside the try, such as timeouts or I/O failures, are reported as
            // status 0 with code "NETWORK_ERROR".
            throw CcApiError(0, "NETWORK_ERROR", error.message ?: "Network request failed", null, null)
        } finally {
            // Runs on success and on every error path, so each connection is released.
            connection.disconnect()
        }
    }
}
