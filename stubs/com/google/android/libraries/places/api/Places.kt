// STAND-IN for the Places SDK's entry point (com.google.android.libraries.places:places is not served
// here): only the members GooglePlacesService calls. The client answers autocomplete from the device's
// android.location.Geocoder, on a background thread, as the real client answers from its server.
package com.google.android.libraries.places.api

import android.content.Context
import android.location.Geocoder
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.PlacesClient
import java.util.concurrent.Executors

object Places {
    private var apiKey: String? = null
    private val executor = Executors.newCachedThreadPool()

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }

    @JvmStatic
    fun isInitialized() = apiKey != null

    @JvmStatic
    fun createClient(context: Context): PlacesClient {
        check(isInitialized()) { "Places must be initialized first." }
        val geocoder = Geocoder(context.applicationContext)
        return PlacesClient { request ->
            Tasks.call(executor) {
                @Suppress("DEPRECATION")
                val found = geocoder.getFromLocationName(request.query, 5).orEmpty()
                FindAutocompletePredictionsResponse(found.map { AutocompletePrediction(it.getAddressLine(0)) })
            }
        }
    }
}
