/*
 * Exposes a preferences DataStore, saved as "syvatix_prefs", on any Context.
 */
package com.syvatix.app

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.syvaTixDataStore by preferencesDataStore(name = "syvatix_prefs")
