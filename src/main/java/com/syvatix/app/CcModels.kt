/*
 * Turns JSON response bodies into the Cc data classes and formats their values for display. Each
 * parse function builds a JSONObject from the body and reads fields through the private null-safe
 * readers below. It walks arrays by index into ArrayLists. Several nested objects that are absent
 * or empty become null rather than objects full of nulls. The display helpers take those parsed
 * strings and numbers and produce two-decimal amounts, local dates and times, and grade labels,
 * while asCcApiError wraps any thrown error as a CcApiError.
 */
package com.syvatix.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// -----------------------------------------------------------------------------
// JSON parsing. Every field is read null-safely: an absent key or JSON `null`
// becomes null, and a blank string is treated as absent as well.
// -----------------------------------------------------------------------------

private fun JSONObject.str(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * Int.MIN_VALUE serves as a sentinel: optInt returns it when the value cannot be read as an int,
 * and that becomes null, so a real value equal to Int.MIN_VALUE would also read as null.
 */
private fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key)) null else optInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }

/**
 * Same sentinel scheme as intOrNull, using Long.MIN_VALUE.
 */
private fun JSONObject.longOrNull(key: String): Long? =
    if (isNull(key)) null else optLong(key, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }

/**
 * Accepts either a JSON number or a numeric string, so "12.5" and 12.5 both give 12.5; booleans,
 * objects and unparseable strings give null.
 */
private fun JSONObject.doubleOrNull(key: String): Double? {
    if (isNull(key)) return null
    return when (val v = opt(key)) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull()
        else -> null
    }
}

fun parseListingSummary(o: JSONObject): CcListingSummary? {
    // An empty object such as {} counts as no listing, so callers see null instead of a summary
    // whose fields are all null.
    if (o.length() == 0) return null
    return CcListingSummary(
        price = o.doubleOrNull("price"),
        currency = o.str("currency"),
        marketplace = o.str("marketplace"),
        sellerId = o.str("sellerId"),
        createdAt = o.str("createdAt"),
        status = o.str("status"),
    )
}

/**
 * mint and cardId go through optString, not str, so they are never null and fall back to
 * optString's default; offerCount defaults to 0 when absent.
 */
fun parseMarketItem(o: JSONObject): CcMarketItem = CcMarketItem(
    mint = o.optString("mint"),
    cardId = o.optString("cardId"),
    name = o.str("name"),
    grade = o.str("grade"),
    gradingCompany = o.str("gradingCompany"),
    category = o.str("category"),
    year = o.intOrNull("year"),
    insuredValue = o.str("insuredValue"),
    frontImage = o.str("frontImage"),
    backImage = o.str("backImage"),
    nftStandard = o.str("nftStandard"),
    listing = o.optJSONObject("listing")?.let(::parseListingSummary),
    offerCount = o.optInt("offerCount", 0),
)

fun parseMarketplace(body: String): CcMarketplaceResponse {
    val o = JSONObject(body)
    val items = ArrayList<CcMarketItem>()
    // A missing or non-array "items" value gives an empty list rather than an error.
    val arr = o.optJSONArray("items") ?: JSONArray()
    // getJSONObject throws when an element is not an object, so one bad element fails the whole
    // parse.
    for (i in 0 until arr.length()) items += parseMarketItem(arr.getJSONObject(i))
    return CcMarketplaceResponse(
        source = o.str("source"),
        asOf = o.str("asOf"),
        total = o.optInt("total", 0),
        findTotal = o.optInt("findTotal", 0),
        totalPages = o.optInt("totalPages", 0),
        nextCursor = o.str("nextCursor"),
        items = items,
    )
}

fun parseCardDetail(body: String): CcCardDetail {
    val o = JSONObject(body)
    val images = o.optJSONObject("images")?.let { i ->
        CcCardImages(front = i.str("front"), frontM = i.str("frontM"), frontS = i.str("frontS"), back = i.str("back"))
    }
    // An empty population object yields null, while images is built from any object present, even
    // an empty one.
    val population = o.optJSONObject("population")?.takeIf { it.length() != 0 }?.let { p ->
        CcPopulation(grader = p.str("grader"), gradePopulation = p.longOrNull("gradePopulation"), totalPopulation = p.longOrNull("totalPopulation"))
    }
    return CcCardDetail(
        source = o.str("source"),
        asOf = o.str("asOf"),
        mint = o.optString("mint"),
        cardId = o.optString("cardId"),
        name = o.str("name"),
        grade = o.str("grade"),
        gradeNum = o.str("gradeNum"),
        gradingCompany = o.str("gradingCompany"),
        gradingID = o.str("gradingID"),
        insuredValue = o.str("insuredValue"),
        year = o.intOrNull("year"),
        set = o.str("set"),
        serial = o.str("serial"),
        category = o.str("category"),
        nftStandard = o.str("nftStandard"),
        population = population,
        images = images,
    )
}

fun parseMarketState(body: String): CcMarketState {
    val o = JSONObject(body)
    val listings = ArrayList<CcMarketListing>()
    val arr = o.optJSONArray("listings") ?: JSONArray()
    for (i in 0 until arr.length()) {
        // optJSONObject skips elements that are not objects instead of throwing, unlike the loops
        // in parseMarketplace and parseOffers.
        arr.optJSONObject(i)?.let { l ->
            listings += CcMarketListing(
                price = l.doubleOrNull("price"),
                currency = l.str("currency"),
                marketplace = l.str("marketplace"),
                sellerId = l.str("sellerId"),
                createdAt = l.str("createdAt"),
                status = l.str("status"),
                listingAddress = l.str("listingAddress"),
            )
        }
    }
    // "listing" is the single current listing, kept apart from the "listings" array but built with
    // the same fields; an empty object gives null.
    val latest = o.optJSONObject("listing")?.takeIf { it.length() > 0 }?.let { l ->
        CcMarketListing(
            price = l.doubleOrNull("price"),
            currency = l.str("currency"),
            marketplace = l.str("marketplace"),
            sellerId = l.str("sellerId"),
            createdAt = l.str("createdAt"),
            status = l.str("status"),
            listingAddress = l.str("listingAddress"),
        )
    }
    val owner = o.optJSONObject("owner")?.takeIf { it.length() > 0 }?.let { ow ->
        CcOwner(id = ow.str("id"), name = ow.str("name"), wallet = ow.str("wallet"))
    }
    // inSwap and burnedForBridge check isNull first, so an absent flag stays null instead of
    // becoming false.
    return CcMarketState(
        source = o.str("source"),
        asOf = o.str("asOf"),
        status = o.str("status"),
        nftStatus = o.str("nftStatus"),
        inSwap = if (o.isNull("inSwap")) null else o.optBoolean("inSwap"),
        burnedForBridge = if (o.isNull("burnedForBridge")) null else o.optBoolean("burnedForBridge"),
        owner = owner,
        listing = latest,
        listings = listings,
    )
}

fun parseOffers(body: String): CcOffersResponse {
    val o = JSONObject(body)
    val offers = ArrayList<CcOffer>()
    val arr = o.optJSONArray("offers") ?: JSONArray()
    for (i in 0 until arr.length()) {
        // Throws JSONException if an entry is not an object; prices stay strings here and are
        // formatted with formatUsdcAmount(String?).
        val x = arr.getJSONObject(i)
        offers += CcOffer(
            id = x.str("id"),
            buyerId = x.str("buyerId"),
            price = x.str("price"),
            currency = x.str("currency"),
            status = x.str("status"),
            createdAt = x.str("createdAt"),
            source = x.str("source"),
        )
    }
    return CcOffersResponse(source = o.str("source"), asOf = o.str("asOf"), offers = offers)
}

/**
 * A malformed body throws JSONException to the caller; missing fields just become null.
 */
@Throws(JSONException::class)
fun parseUnsignedTransaction(body: String): CcUnsignedTransaction {
    val o = JSONObject(body)
    return CcUnsignedTransaction(
        source = o.str("source"),
        asOf = o.str("asOf"),
        kind = o.str("kind"),
        transaction = o.str("transaction"),
    )
}

@Throws(JSONException::class)
fun parseBroadcast(body: String): CcBroadcastResult {
    val o = JSONObject(body)
    return CcBroadcastResult(
        source = o.str("source"),
        asOf = o.str("asOf"),
        success = if (o.isNull("success")) null else o.optBoolean("success"),
        signature = o.str("signature"),
        message = o.str("message"),
    )
}

// -----------------------------------------------------------------------------
// Display helpers.
// -----------------------------------------------------------------------------

/** Two-decimal amount from a raw string with an optional " USDC" suffix; unparseable text is returned trimmed. */
fun formatUsdcAmount(raw: String?): String {
    // Trimming happens before the suffix is removed, so " 12.5 USDC " becomes "12.5" and then
    // "12.50"; "%.2f" follows the default locale's decimal separator.
    val s = raw?.trim().orEmpty().removeSuffix(" USDC")
    val n = s.toDoubleOrNull()
    // Text that is not a number comes back without the suffix, e.g. "n/a USDC" gives "n/a".
    return if (n != null) "%.2f".format(n) else s
}

/** Two-decimal amount, or "—" when there is no value. */
fun formatUsdcAmount(value: Double?): String =
    if (value != null) "%.2f".format(value) else "—"

/** "MMM d, yyyy" date from an ISO instant string, or null. */
fun formatListedDate(iso: String?): String? {
    if (iso == null) return null
    return runCatching {
        // Instant.parse needs an ISO instant with an offset such as a trailing Z; any parse
        // failure gives null. The device zone can shift the date away from the UTC date.
        DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    }.getOrNull()
}

/** "HH:mm" local time from an ISO instant string, or the input unchanged when it cannot be parsed. */
fun formatAsOfTime(iso: String?): String? {
    if (iso == null) return null
    // Unlike formatListedDate, a parse failure returns the original string so something is still
    // shown.
    return runCatching {
        DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    }.getOrElse { iso }
}

/** "PSA 10" / "Beckett 9.5" grade chip text, or null when there is no grade. */
fun gradeChipLabel(grade: String?, company: String?): String? {
    // For example ("10", "PSA") gives "PSA 10", and a blank or null company gives just "10".
    if (grade.isNullOrBlank()) return null
    val co = company?.takeIf { it.isNotBlank() }
    return if (co != null) "$co $grade" else grade
}

/** Extract the typed error from a failed request, with a sensible fallback. */
fun asCcApiError(e: Throwable): CcApiError =
    (e as? CcApiError)
        ?: CcApiError(0, "CLIENT_ERROR", e.message ?: "Request failed", null, null)
