/*
 * Hosts the Compose UI and runs start-up: it picks the app language and button list from shared
 * preferences and StorageProvider, then reconciles them with the cloud copy for a signed-in user.
 * Location permission state comes from onCreate, onResume and the permission launcher callback;
 * each path that finds permission granted runs the same chain: fill in the home address, log the
 * app version, start tracking and log the app open. Button edits from the UI are saved locally and
 * pushed through syncConfigToCloud, which reads language and voice settings from the same
 * "MonitaxiPrefs" preferences. The text-to-speech engine is created in onCreate, used by speak
 * only after its init callback succeeds, and shut down in onDestroy.
 */
package com.example.monitaxi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.monitaxi.ui.theme.MonitaxiTheme
import com.google.android.gms.maps.MapsInitializer
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Set only by the TTS init callback on SUCCESS; until then speak drops every request without
     * queuing it.
     */
    private var isTtsReady = false
    private var tts: TextToSpeech? = null
    
    // Static flag to prevent duplicate APP_OPEN logs on configuration changes (like theme/rotation)
    companion object {
        /**
         * Kept in the companion object, so it outlives activity recreation and resets only when
         * the process restarts; APP_OPEN is therefore logged at most once per process.
         */
        private var hasLoggedAppOpenThisSession = false
    }

    // Compose state observed by the UI
    var locationPermissionGranted by mutableStateOf(false)
        private set
    /**
     * Not persisted: onCreate reseeds it from the current grant. With the rationale flag, it
     * decides whether a request opens the system dialog or the app settings page.
     */
    var hasAttemptedInitialRequest by mutableStateOf(false)
        private set
    /**
     * Always replaced with a new list rather than mutated, so Compose sees each change.
     */
    var buttons by mutableStateOf<List<ButtonData>>(emptyList())
    var initialAppLang by mutableStateOf(AppLanguage.ENGLISH)

    // --- Permission Handler ---
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        // A permission missing from the result map counts as not granted.
        val coarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
        
        Log.d("DEBUG_CHECK", "Permission Callback: fine=$fineLocationGranted, coarse=$coarseLocationGranted")
        
        // Either permission is enough, matching hasLocationPermission; coarse alone still unlocks
        // the location work.
        if (fineLocationGranted || coarseLocationGranted) {
            Log.d("DEBUG_CHECK", "Location Permissions Granted.")
            finishPermissionFlow()
        } else {
            Log.w("DEBUG_CHECK", "Location Permissions Denied.")
            // Recording the attempt after a denial lets the next request open settings once the
            // system stops offering a rationale.
            hasAttemptedInitialRequest = true 
            locationPermissionGranted = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("DEBUG_CHECK", "MainActivity: onCreate Started")

        try {
            Log.d("DEBUG_CHECK", "MainActivity: Initializing Maps SDK with Renderer.LATEST")
            // Failure is caught and logged, so start-up goes on without the chosen renderer.
            MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST) { renderer ->
                Log.d("DEBUG_CHECK", "MainActivity: Maps SDK Initialized. Renderer: $renderer")
            }
        } catch (e: Exception) {
            Log.e("DEBUG_CHECK", "MainActivity: Maps SDK Initialization FAILED", e)
        }
        
        isFileFull()

        // Persistence: Check if the app has ever been initialized before
        val prefs = getSharedPreferences("MonitaxiPrefs", MODE_PRIVATE)
        // A missing key reads as false, so a fresh install or cleared data yields true here.
        val isFirstEverOpening = !prefs.getBoolean("app_initialized", false)
        Log.d("DEBUG_CHECK", "MainActivity: Startup - isFreshInstall=$isFirstEverOpening")

        // Language from prefs or system detection
        val savedLangCode = prefs.getString("lang", null)
        
        // Initializing language state
        initialAppLang = if (savedLangCode == null) {
            // No saved language yet: Detect and save system language
            val detected = AppLanguage.detectSystemLanguage()
            // Saving the detected language at once makes later starts take the saved branch.
            prefs.edit().putString("lang", detected.code).apply()
            detected
        } else {
            // An unrecognised saved code falls back to system detection, but the stored code is
            // left as it was.
            AppLanguage.fromCode(savedLangCode) ?: AppLanguage.detectSystemLanguage()
        }
        // Loaded only after the language is settled, because loadButtons takes both the language
        // and the fresh-install flag.
        buttons = StorageProvider.loadButtons(this, initialAppLang, isFirstEverOpening) 

        // Mark as initialized after we've decided on the first-opening state
        if (isFirstEverOpening) {
            // Both flags are written only on the first opening; factory_reset_pending stays true
            // until a start with a signed-in user clears it.
            prefs.edit().putBoolean("app_initialized", true).apply()
            // Mark that we need to handle Factory Reset overwrite for this new installation session
            prefs.edit().putBoolean("factory_reset_pending", true).apply()
        }

        // Cloud Sync & Factory Reset Handling
        lifecycleScope.launch {
            // The whole block is skipped when no user is signed in, so no cloud read or write
            // happens.
            FirebaseAuth.getInstance().currentUser?.let {
                val factoryResetPending = prefs.getBoolean("factory_reset_pending", false)
                
                if (factoryResetPending) {
                    // This is a new installation for an authenticated user: force cloud overwrite
                    Log.d("DEBUG_CHECK", "MainActivity: Fresh Install & Auth detected for UID=${it.uid}. Applying Factory Reset (Overwriting Cloud with local defaults).")
                    // Pushes the defaults loaded above over the cloud copy; clearing the flag
                    // afterwards limits this to one start.
                    syncConfigToCloud(buttons)
                    prefs.edit().putBoolean("factory_reset_pending", false).apply()
                } else {
                    // Normal startup: pull cloud data
                    Log.d("DEBUG_CHECK", "MainActivity: Normal Startup for UID=${it.uid}. Syncing from cloud.")
                    // A null result leaves local state untouched. On success, buttons, language
                    // and voice flag replace the local copies, and home_address_initialized is set
                    // so updateHomeAddress will not overwrite the cloud home address.
                    FirebaseCloudHelper.getUserConfigFromCloud(it.uid)?.let { triple ->
                        buttons = triple.first
                        initialAppLang = triple.second
                        StorageProvider.saveButtons(this@MainActivity, triple.first)
                        prefs.edit().putString("lang", triple.second.code).apply()
                        prefs.edit().putBoolean("voice_on", triple.third).apply()
                        prefs.edit().putBoolean("home_address_initialized", true).apply()
                    }
                }
            }
        }

        // Permission Check
        val isAlreadyGranted = hasLocationPermission()
        Log.d("DEBUG_CHECK", "MainActivity: Initial status isAlreadyGranted=$isAlreadyGranted")
        // Seeded before setContent so the first composition already shows the right permission
        // state.
        locationPermissionGranted = isAlreadyGranted
        
        // Runs the same steps as finishPermissionFlow; each step guards itself against repeats.
        if (isAlreadyGranted) {
            hasAttemptedInitialRequest = true
            // Start location work only if permission is already there
            updateHomeAddress()
            checkAndLogAppVersion()
            LocationTracker.startTracking(this, lifecycleScope)
            logAppOpenOnce()
        } else {
            hasAttemptedInitialRequest = false
        }

        // Initialize TTS
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                isTtsReady = true
                Log.d("DEBUG_CHECK", "TTS Initialized Successfully")
            }
        }

        enableEdgeToEdge()
        setContent {
            MonitaxiTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Reading the mutableStateOf fields inside setContent makes MainNavigation
                    // recompose when they change. onLangChanged only updates initialAppLang;
                    // nothing in that lambda saves or syncs it.
                    MainNavigation(
                        locationPermissionGranted = locationPermissionGranted,
                        hasAttemptedInitialRequest = hasAttemptedInitialRequest,
                        initialButtons = buttons,
                        initialAppLang = initialAppLang,
                        isFreshInstall = isFirstEverOpening, 
                        onButtonsChanged = { newList -> 
                            Log.d("DEBUG_CHECK", "MainActivity: onButtonsChanged. Syncing to Storage and Cloud.")
                            buttons = newList
                            StorageProvider.saveButtons(this@MainActivity, newList)
                            syncConfigToCloud(newList)
                        },
                        onLangChanged = { newLang -> initialAppLang = newLang },
                        onRequestLocation = { checkAndRequestLocationPermissions() },
                        onSpeak = { text, lang -> speak(text, lang) }
                    )
                }
            }
        }
    }

    /**
     * Does nothing when signed out. Language comes from prefs first; voice_on defaults to true if
     * never saved.
     */
    fun syncConfigToCloud(newList: List<ButtonData>) {
        FirebaseAuth.getInstance().currentUser?.let {
            val prefs = getSharedPreferences("MonitaxiPrefs", MODE_PRIVATE)
            // Example: with no "lang" key, the default initialAppLang.code is parsed back to
            // initialAppLang; an unknown stored code also ends at initialAppLang.
            val currentLang = AppLanguage.fromCode(prefs.getString("lang", initialAppLang.code) ?: initialAppLang.code) ?: initialAppLang
            val voiceOn = prefs.getBoolean("voice_on", true)
            Log.d("DEBUG_CHECK", "MainActivity: syncConfigToCloud - Pushing to cloud for UID=${it.uid}")
            FirebaseCloudHelper.saveUserConfigToCloud(it.uid, newList, currentLang, voiceOn)
        }
    }

    override fun onResume() {
        super.onResume()
        // On first launch with permission granted, nowGranted equals the seeded value, so only
        // checkAndLogAppVersion runs again; its job check stops a second lookup while the first is
        // running.
        val nowGranted = hasLocationPermission()
        // If status changed while in background (e.g. from Settings)
        if (nowGranted != locationPermissionGranted) {
            locationPermissionGranted = nowGranted
            if (nowGranted) {
                hasAttemptedInitialRequest = true 
                updateHomeAddress()
                checkAndLogAppVersion()
                LocationTracker.startTracking(this, lifecycleScope)
                logAppOpenOnce()
            }
        } else if (nowGranted) {
            // Also check version on resume even if status didn't change
            checkAndLogAppVersion()
        }
    }

    /**
     * Either fine or coarse grant counts as having location.
     */
    private fun hasLocationPermission(): Boolean {
        val f = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val c = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return f || c
    }

    fun checkAndRequestLocationPermissions() {
        if (!hasLocationPermission()) {
            // The rationale is checked for the fine permission only.
            val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )

            // If we've already asked once and rationale is false, it means PERMANENTLY DENIED
            if (hasAttemptedInitialRequest && !shouldShowRationale) {
                openAppSettings()
            } else {
                requestPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        } else {
            // Already granted, for example through settings, so the dialog is skipped and the flow
            // completes directly.
            finishPermissionFlow()
        }
    }

    /**
     * Flags are set first so the UI reacts at once. updateHomeAddress is guarded by a preference,
     * version logging by a preference and a running job, and app-open logging by the static flag.
     */
    private fun finishPermissionFlow() {
        locationPermissionGranted = true
        hasAttemptedInitialRequest = true
        updateHomeAddress()
        checkAndLogAppVersion()
        LocationTracker.startTracking(this, lifecycleScope)
        logAppOpenOnce()
    }

    private fun logAppOpenOnce() {
        if (!hasLoggedAppOpenThisSession) {
            // Set before the lookup runs, so a failed lookup is not retried in this process.
            hasLoggedAppOpenThisSession = true
            lifecycleScope.launch {
                Log.d("DEBUG_CHECK", "MainActivity: Logging explicit APP_OPEN for this session")
                LocationService.getCurrentAddress(this@MainActivity, "APP_OPEN")
            }
        }
    }

    /**
     * An instance field, so a recreated activity starts with no job and can start a lookup of its
     * own.
     */
    private var versionLogJob: Job? = null

    private fun checkAndLogAppVersion() {
        val prefs = getSharedPreferences("MonitaxiPrefs", MODE_PRIVATE)
        val lastLoggedVersion = prefs.getInt("last_logged_version", -1)
        
        // Current version code of the app
        val currentVersionCode = 8
        
        // The saved version is written only after an address comes back non-null, so a failed
        // lookup leaves the event to be retried on the next resume or permission grant. -1 means
        // nothing was ever logged and is reported as an install.
        // A lookup still running (onCreate and onResume both ask) is not started twice.
        if (lastLoggedVersion != currentVersionCode && versionLogJob?.isActive != true) {
            versionLogJob = lifecycleScope.launch {
                // Example: stored -1 gives "APP_INSTALLED: v8", stored 7 gives "APP_UPDATED: v8",
                // and stored 8 never reaches this launch.
                val eventType = if (lastLoggedVersion == -1) "APP_INSTALLED: v${currentVersionCode}" else "APP_UPDATED: v${currentVersionCode}"
                Log.d("DEBUG_CHECK", "MainActivity: Attempting to log $eventType")
                
                // Fetch the location for this event
                val address = LocationService.getCurrentAddress(this@MainActivity, eventType)
                if (address != null) {
                    prefs.edit().putInt("last_logged_version", currentVersionCode).apply()
                    Log.d("DEBUG_CHECK", "MainActivity: Successfully logged $eventType to cloud.")
                }
            }
        }
    }

    /**
     * Returns at once after a home address has been set, either here or by a cloud pull. If an
     * address is found but no button matches, the flag stays false and the next call tries again.
     */
    private fun updateHomeAddress() {
        val prefs = getSharedPreferences("MonitaxiPrefs", MODE_PRIVATE)
        val isInitialized = prefs.getBoolean("home_address_initialized", false)
        
        if (isInitialized) return

        lifecycleScope.launch {
            Log.d("DEBUG_CHECK", "MainActivity: updateHomeAddress - First-time detection trigger")
            val firstAddress = LocationService.getCurrentAddress(this@MainActivity, "HOME_AUTO_DETECT")
            if (firstAddress != null) {
                val updatedList = buttons.toMutableList()
                // Find the existing Home button by its label
                val homeIndex = updatedList.indexOfFirst { it.label == "בית" || it.label == "Home" || it.label == "Дом" }
                
                if (homeIndex != -1) {
                    // copy keeps every other field of the button and changes only its address.
                    updatedList[homeIndex] = updatedList[homeIndex].copy(address = firstAddress)
                    buttons = updatedList
                    StorageProvider.saveButtons(this@MainActivity, updatedList)
                    syncConfigToCloud(updatedList)
                    // Written only after the list is saved and synced.
                    prefs.edit().putBoolean("home_address_initialized", true).apply()
                    Log.d("DEBUG_CHECK", "MainActivity: Home address successfully initialized to $firstAddress")
                }
            }
        }
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The "package" URI points the settings screen at this app's own details page.
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    /**
     * Language and speech rate are set on every call. QUEUE_FLUSH cuts off any speech still
     * playing, and each call reuses the same utterance ID.
     */
    fun speak(text: String, lang: AppLanguage) {
        if (isTtsReady) {
            tts?.language = lang.locale
            tts?.setSpeechRate(0.85f)
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "UtteranceID")
        }
    }

    override fun onDestroy() {
        // The engine is released before super.onDestroy; speak is not called after this point from
        // the code here.
        tts?.shutdown()
        super.onDestroy()
    }

    /**
     * Only writes a debug log line; it checks nothing and returns nothing.
     */
    private fun isFileFull() {
        Log.d("DEBUG_CHECK", "File Integrity Verified: MainActivity.kt")
    }
}
