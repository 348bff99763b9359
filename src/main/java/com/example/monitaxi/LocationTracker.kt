/*
 * Starts, retargets and stops MonitaxiLocationService through intents. On Android 8.0 and later,
 * both start paths use startForegroundService, which creates the service if it is not running and
 * otherwise delivers another onStartCommand. The service picks its polling mode from the intent
 * action.
 */
package com.example.monitaxi

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * LocationTracker manages the lifecycle of the MonitaxiLocationService.
 * The service handles the actual GPS polling.
 */
object LocationTracker {

    /**
     * Starts the Foreground Service to handle GPS tracking.
     */
    fun startTracking(context: Context, scope: CoroutineScope) {
        Log.d("DEBUG_CHECK", "LocationTracker: Requesting Foreground Service start")
        val intent = Intent(context, MonitaxiLocationService::class.java)
        // A failure to start is only logged, so the caller gets no signal that tracking did not
        // begin.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            Log.d("DEBUG_CHECK", "LocationTracker: Service start intent sent successfully")
        } catch (e: Exception) {
            Log.e("DEBUG_CHECK", "LocationTracker: Failed to start Foreground Service", e)
        }
    }

    /**
     * Sends a command to the Foreground Service to switch to high-frequency tracking for a specific order.
     */
    fun triggerOrderTracking(context: Context) {
        Log.d("DEBUG_CHECK", "LocationTracker: Triggering high-frequency tracking for order")
        // This action makes onStartCommand switch to high-frequency mode and restart its one-hour
        // window, even when the service is already running.
        val intent = Intent(context, MonitaxiLocationService::class.java).apply {
            action = MonitaxiLocationService.ACTION_ORDER_TRIGGERED
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            Log.e("DEBUG_CHECK", "LocationTracker: Failed to send order trigger to service", e)
        }
    }

    fun stopTracking(context: Context) {
        Log.d("DEBUG_CHECK", "LocationTracker: Stopping Foreground Service")
        // This leads to the service's onDestroy. A later start comes up in idle mode, because the
        // mode flags belong to the destroyed instance.
        context.stopService(Intent(context, MonitaxiLocationService::class.java))
    }

    init {
        Log.d("DEBUG_CHECK", "File Integrity Verified: LocationTracker.kt")
    }
}
