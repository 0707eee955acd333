/*
 * Keeps the watchlist as one JSON array string under a single DataStore key. Every read goes
 * through parse. Every change goes through write, which parses the saved string, applies a change
 * and saves the result inside one edit; toggle and remove are built on it. Null optional fields
 * are saved as empty strings and read back as null.
 */
package com.syvatix.app

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Locally-persisted list of watched cards (Preferences DataStore, JSON blob).
 */
class WatchlistStore(private val context: Context) {

    internal val key = stringPreferencesKey("watchlist_v1")

    /**
     * Parses the stored string again each time the DataStore emits new data.
     */
    val cards: Flow<List<WatchedCard>> = context.syvaTixDataStore.data.map { parse(it[key]) }

    suspend fun readOnce(): List<WatchedCard> = parse(context.syvaTixDataStore.data.first()[key])

    /** Toggles watch state; returns true when now watched. */
    suspend fun toggle(card: WatchedCard): Boolean {
        // Set inside the edit block, so it reflects the list that this edit actually saw.
        var isWatched = false
        write { current ->
            isWatched = current.any { it.cardId == card.cardId }
            // New cards go to the front, so the list stays newest first; a card already present is
            // dropped instead.
            if (isWatched) current.filterNot { it.cardId == card.cardId } else listOf(card) + current
        }
        return !isWatched
    }

    suspend fun remove(cardId: String) {
        write { current -> current.filterNot { it.cardId == cardId } }
    }

    /** Reads the saved list and writes update's result in one edit, so concurrent changes all apply. */
    private suspend fun write(update: (List<WatchedCard>) -> List<WatchedCard>) = context.syvaTixDataStore.edit { prefs ->
        val arr = JSONArray()
        // For example, toggling card "a" on [b] saves [a, b], and toggling it again saves [b].
        update(parse(prefs[key])).forEach { c ->
            arr.put(
                JSONObject()
                    .put("cardId", c.cardId)
                    .put("mint", c.mint)
                    .put("name", c.name)
                    .put("grade", c.grade ?: "")
                    .put("gradingCompany", c.gradingCompany ?: "")
                    .put("frontImage", c.frontImage ?: "")
                    .put("category", c.category ?: "")
                    .put("savedAt", c.savedAt),
            )
        }
        prefs[key] = arr.toString()
    }

    internal fun parse(raw: String?): List<WatchedCard> {
        // A missing key, as on first use, gives an empty list.
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON, or an element that is not an object, gives an empty list instead of
        // throwing.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        WatchedCard(
                            cardId = o.optString("cardId"),
                            mint = o.optString("mint"),
                            name = o.optString("name"),
                            grade = o.optString("grade").ifEmpty { null },
                            gradingCompany = o.optString("gradingCompany").ifEmpty { null },
                            frontImage = o.optString("frontImage").ifEmpty { null },
                            category = o.optString("category").ifEmpty { null },
                            savedAt = o.optLong("savedAt", 0),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }
}
