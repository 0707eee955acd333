/*
 * Keeps one boolean flag in the DataStore at context.syvaTixDataStore, read either as a live Flow
 * or once, and only ever set to true; an absent key reads as false.
 */
package com.syvatix.app

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persists whether the welcome animation has completed.
 */
class WelcomeMarkerStore(private val context: Context) {

    private val key = booleanPreferencesKey("welcome_animation_completed_v1")

    val completed: Flow<Boolean> = context.syvaTixDataStore.data
        .map { prefs -> prefs[key] ?: false }

    /**
     * Takes only the current snapshot, then stops collecting.
     */
    suspend fun readOnce(): Boolean = context.syvaTixDataStore.data.first()[key] ?: false

    suspend fun markCompleted() {
        // No method here sets the flag back to false.
        context.syvaTixDataStore.edit { prefs -> prefs[key] = true }
    }
}
