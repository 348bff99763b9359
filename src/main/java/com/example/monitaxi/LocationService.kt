package com.example.monitaxi

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.util.Log
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Turns location fixes into addresses and logs them to the cloud under the signed-in user.
 */
object LocationService {

    /**
     * Takes one current fix for an event (APP_OPEN, an order's label, ...) and logs it. Returns the
     * address, or null when no fix could be had.
     */
    @SuppressLint("MissingPermission")
    suspend fun getCurrentAddress(context: Context, event: String): String? {
        val location = try {
            LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
                .await()
        } catch (e: Exception) {
            Log.e("DEBUG_CHECK", "LocationService: No current fix for $event", e)
            null
        } ?: return null
        return processAndLogLocation(context, location, event, true)
    }

    /**
     * Reverse-geocodes the fix and logs it for the signed-in user; a fix without a destination is a
     * plain tracking update. Without a signed-in user nothing is logged. An address that can't be
     * looked up is given as the coordinates.
     */
    suspend fun processAndLogLocation(context: Context, location: Location, destination: String?, isEvent: Boolean): String {
        val address = withContext(Dispatchers.IO) {
            try {
                @Suppress("DEPRECATION")
                Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()?.getAddressLine(0)
            } catch (e: Exception) {
                Log.w("DEBUG_CHECK", "LocationService: Reverse geocoding failed", e)
                null
            }
        } ?: "${location.latitude}, ${location.longitude}"
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        Log.d("DEBUG_CHECK", "LocationService: Fix (event=$isEvent, destination=$destination) at $address, UID=$uid")
        if (uid != null) {
            FirebaseCloudHelper.saveLocationLog(
                uid,
                LocationLog(Timestamp.now(), location.latitude, location.longitude, destination ?: "LOCATION_UPDATE", address)
            )
        }
        return address
    }
}
