/*
 * Looks up one coordinate per button address with the platform geocoder and publishes them
 * together into Compose state, skipping any button whose lookup finds nothing or throws.
 */
package com.example.monitaxi

import android.content.Context
import android.location.Geocoder
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng

internal suspend fun geocodeButtons(context: Context, buttons: List<ButtonData>, buttonLocations: MutableState<Map<ButtonData, LatLng>>) {
    val geocoder = Geocoder(context)
    val newLocations = mutableMapOf<ButtonData, LatLng>()
    buttons.forEach { button ->
        try {
            val geo = geocoder.getFromLocationName(button.address, 1)
            if (!geo.isNullOrEmpty()) {
                newLocations[button] = LatLng(geo[0].latitude, geo[0].longitude)
            }
        } catch (e: Exception) {
            Log.w("DEBUG_CHECK", "Geocoding failed for ${button.address}", e)
        }
    }
    // Replaces the whole map in one write, so a failed button has no entry.
    buttonLocations.value = newLocations
}
