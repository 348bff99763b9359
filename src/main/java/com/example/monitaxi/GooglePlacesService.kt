/*
 * Fetches address suggestions from Places autocomplete, all under one shared session token that
 * the editor renews each time it opens.
 */
package com.example.monitaxi

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import kotlinx.coroutines.tasks.await

/** Address suggestions for the button editor, from Places autocomplete. */
object GooglePlacesService {
    /**
     * Shared by all queries until resetSession replaces it.
     */
    private var sessionToken = AutocompleteSessionToken.newInstance()

    /** One session per editor opening, as Places bills autocomplete per session. */
    fun resetSession() {
        sessionToken = AutocompleteSessionToken.newInstance()
    }

    suspend fun getAddressSuggestions(context: Context, query: String): List<String> {
        // A blank query returns nothing without calling Places.
        if (query.isBlank()) return emptyList()
        return try {
            // Places is set up lazily on the first query, using the API key from the app's
            // manifest meta-data.
            if (!Places.isInitialized()) {
                val meta = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
                Places.initialize(context.applicationContext, meta?.getString("com.google.android.geo.API_KEY") ?: "")
            }
            val request = FindAutocompletePredictionsRequest.builder().setSessionToken(sessionToken).setQuery(query).build()
            // Any failure, including in setup, is logged and yields an empty list.
            Places.createClient(context).findAutocompletePredictions(request).await()
                .autocompletePredictions.map { it.getFullText(null).toString() }
        } catch (e: Exception) {
            Log.w("DEBUG_CHECK", "GooglePlacesService: Suggestions failed for $query", e)
            emptyList()
        }
    }
}
