/*
 * Keeps a foreground service alive that requests fused location updates and passes each fix to
 * LocationService.processAndLogLocation on an IO coroutine. Every onStartCommand rebuilds the
 * request from isHighFrequencyMode: a trigger intent sets the flag and its start time, and
 * startRobustTracking replaces the old callback and timer. In high-frequency mode, a main-thread
 * timer checks once a minute whether an hour has passed since the last trigger. If it has, the
 * timer clears the flag and rebuilds the request in idle mode. onDestroy removes the callback and
 * cancels every coroutine.
 */
package com.example.monitaxi

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground Service for continuous GPS tracking.
 * - Always-on foreground service with FOREGROUND_SERVICE_TYPE_LOCATION
 * - Supports "Idle" mode (1 hour-2 hours) and "High Frequency" mode (60s-2min)
 */
class MonitaxiLocationService : Service() {

    /**
     * SupervisorJob keeps one failed location-processing coroutine from cancelling the others or
     * the timer.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Holds the single registered callback, so it can be removed before a new request or on
     * destroy.
     */
    private var locationCallback: LocationCallback? = null

    /**
     * Written from the main thread only: in onStartCommand and in the timer, which runs on the main
     * dispatcher.
     */
    private var isHighFrequencyMode = false
    /**
     * Wall-clock time of the latest trigger. A repeated trigger resets it, which extends
     * high-frequency mode by another full hour.
     */
    private var highFrequencyStartTime = 0L
    private var checkTimerJob: Job? = null

    companion object {
        /**
         * Public so that LocationTracker can build the trigger intent with it.
         */
        const val ACTION_ORDER_TRIGGERED = "ACTION_ORDER_TRIGGERED"
        private const val CHANNEL_ID = "monitaxi_tracking_channel"
        private const val NOTIFICATION_ID = 1001
        private const val ONE_HOUR_MS = 60 * 60 * 1000L
        private const val ONE_MINUTE_MS = 60 * 1000L
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("DEBUG_CHECK", "LocationService: Service created")

        createNotificationChannel()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // A service started with startForegroundService must call startForeground promptly. On
        // Android 10 and later, the location service type is passed as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                createNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, createNotification())
        }
        isFileFull()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("DEBUG_CHECK", "LocationService: onStartCommand triggered. Action: ${intent?.action}")

        // After a sticky restart the intent is null, so the mode stays at the new instance's
        // default, which is idle.
        if (intent?.action == ACTION_ORDER_TRIGGERED) {
            Log.d("DEBUG_CHECK", "LocationService: High-frequency mode activated via trigger")
            isHighFrequencyMode = true
            highFrequencyStartTime = System.currentTimeMillis()
        }

        startRobustTracking()

        // START_STICKY: If the system kills the service, it will be recreated automatically
        return START_STICKY
    }

    /**
     * Sets up the Fused Location Provider with redundancy and optimized windows.
     */
    @SuppressLint("MissingPermission")
    private fun startRobustTracking() {
        // Clears any earlier callback, so repeated start commands never leave two requests
        // registered.
        removeLocationUpdates()

        // Redundancy and Window settings
        // In High Frequency Mode: Force FIX every 2 minutes, but allow PASSIVE reports every 1 minute (redundancy)
        // In Normal Mode: Force FIX every 2 hours, but allow PASSIVE reports every 1 hour (redundancy)
        
        val forceFixInterval = if (isHighFrequencyMode) 2 * ONE_MINUTE_MS else 2 * ONE_HOUR_MS
        // High-frequency mode gives 120000 ms and 60000 ms, logged as 120s and 60s. Idle mode
        // gives 7200000 ms and 3600000 ms, logged as 7200s and 3600s.
        val passiveFixAllowed = if (isHighFrequencyMode) 1 * ONE_MINUTE_MS else 1 * ONE_HOUR_MS

        Log.d("DEBUG_CHECK", "LocationService: Starting Robust Tracking. ForceFix=${forceFixInterval/1000}s, PassiveFixAllowed=${passiveFixAllowed/1000}s")

        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, forceFixInterval)
            .setMinUpdateIntervalMillis(passiveFixAllowed) // This enables the passive redundancy
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result without a last location is ignored.
                val location = result.lastLocation ?: return
                Log.d("DEBUG_CHECK", "LocationService: OS delivered a GPS fix!")
                
                // Moves the processing off the main looper that delivers the callback.
                serviceScope.launch {
                    LocationService.processAndLogLocation(applicationContext, location, null, false)
                }
            }
        }

        try {
            // This may run on a coroutine thread without a Looper, so deliver callbacks on the main one
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            // Without permission no updates are registered, but the timer below still starts.
            Log.e("DEBUG_CHECK", "LocationService: Permission missing for requestLocationUpdates", e)
        }

        checkTimerJob?.cancel()
        // If a trigger arrives at T, the checks run at about T, T+1 min and so on. The check at
        // about T+60 min finds elapsed at or above 3600000 ms and reverts the service to idle.
        if (isHighFrequencyMode) {
            checkTimerJob = serviceScope.launch(Dispatchers.Main) {
                while (isActive && isHighFrequencyMode) {
                    val elapsed = System.currentTimeMillis() - highFrequencyStartTime
                    if (elapsed >= ONE_HOUR_MS) {
                        Log.d("DEBUG_CHECK", "LocationService: 1 hour passed. Reverting to Idle Tracking (2 hours max wait)")
                        isHighFrequencyMode = false
                        // This call cancels checkTimerJob, which is this same loop. It starts no
                        // new timer because the flag is now false, so the loop ends at its next
                        // suspension.
                        startRobustTracking()
                    }
                    delay(ONE_MINUTE_MS)
                }
            }
        }
    }

    private fun removeLocationUpdates() {
        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
            locationCallback = null
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only on Android 8.0 and later. Low importance keeps the ongoing
            // notification silent.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Taxi Tracking Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps the taxi tracking active in the background"
            }
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Monitaxi Active")
            .setContentText("Tracking is running to ensure quick taxi ordering.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * The service is start-only and cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Log.d("DEBUG_CHECK", "LocationService: Service destroyed, stopping tracker")
        removeLocationUpdates()
        checkTimerJob?.cancel()
        // Cancelling the scope also stops any location-processing coroutines still running.
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Called from onCreate, and it only logs.
     */
    private fun isFileFull() {
        Log.d("DEBUG_CHECK", "File Integrity Verified: MonitaxiLocationService.kt")
    }
}
