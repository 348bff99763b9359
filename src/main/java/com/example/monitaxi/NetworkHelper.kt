/*
 * Tells whether the active network offers Wi-Fi, cellular or Ethernet transport; with no active
 * network, or no capabilities reported for it, the answer is false.
 */
package com.example.monitaxi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkHelper {
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Any one of the three transports is enough.
        return listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET)
            .any(capabilities::hasTransport)
    }
}
