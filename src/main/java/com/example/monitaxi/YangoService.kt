package com.example.monitaxi

import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object YangoService {
    const val YANGO_PACKAGE = "com.yandex.yango"

    /**
     * Geocodes the button's address and opens Yango on a route to it (Yango's documented order
     * link), then logs where the order was made under the button's label, so the admin map can match
     * orders to buttons. An address that finds no place only shows addressNotFound.
     */
    suspend fun executeYangoAction(context: Context, address: String, strings: AppStrings, label: String) {
        val place = withContext(Dispatchers.IO) {
            try {
                @Suppress("DEPRECATION")
                Geocoder(context).getFromLocationName(address, 1)?.firstOrNull()
            } catch (e: Exception) {
                Log.w("DEBUG_CHECK", "YangoService: Geocoding failed for $address", e)
                null
            }
        }
        if (place == null) {
            Toast.makeText(context, strings.addressNotFound, Toast.LENGTH_SHORT).show()
            return
        }
        val uri = Uri.parse(
            "https://2187871.redirect.appmetrica.yandex.com/route?end-lat=${place.latitude}&end-lon=${place.longitude}" +
                "&appmetrica_tracking_id=1179283486394045767"
        )
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        LocationService.getCurrentAddress(context, label)
    }
}
