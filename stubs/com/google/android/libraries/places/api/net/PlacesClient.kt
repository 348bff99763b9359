// STAND-IN for the Places SDK's client types (com.google.android.libraries.places:places is not served
// here): only the members GooglePlacesService calls; Places.createClient gives the working client.
package com.google.android.libraries.places.api.net

import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken

/**
 * Only one method, so a lambda can be the client; the SDK's PlacesClient also declares fetchPlace
 * and others.
 */
fun interface PlacesClient {
    fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): Task<FindAutocompletePredictionsResponse>
}

class FindAutocompletePredictionsRequest private constructor(val query: String, val sessionToken: AutocompleteSessionToken?) {
    class Builder internal constructor() {
        private var query = ""
        private var sessionToken: AutocompleteSessionToken? = null
        fun setQuery(query: String) = apply { this.query = query }
        fun setSessionToken(sessionToken: AutocompleteSessionToken?) = apply { this.sessionToken = sessionToken }
        fun build() = FindAutocompletePredictionsRequest(query, sessionToken)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class FindAutocompletePredictionsResponse(val autocompletePredictions: List<AutocompletePrediction>)
