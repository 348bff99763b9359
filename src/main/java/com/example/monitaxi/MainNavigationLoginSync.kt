/*
 * Reconciles the signed-in user's settings with the cloud copy after login. It fetches the stored
 * config for the user's uid. If there is no cloud copy, or this is a fresh install, it pushes the
 * local buttons, language and voice flag up. Otherwise it copies the cloud values into the shared
 * Compose states and passes them to the callbacks. Each branch ends by storing the app_initialized
 * flag.
 */
package com.example.monitaxi

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser

class MainNavigationLoginSync(
    private val currentUser: MutableState<FirebaseUser?>,
    private val isFreshInstall: Boolean,
    private val prefs: SharedPreferences,
    private val onButtonsChanged: (List<ButtonData>) -> Unit,
    private val onLangChanged: (AppLanguage) -> Unit,
    private val currentButtons: MutableState<List<ButtonData>>,
    private val currentLang: MutableState<AppLanguage>,
    private val voiceEnabled: MutableState<Boolean>
) {

    suspend operator fun invoke() {
        // With no signed-in user, it returns before any cloud read or write.
        val uid = currentUser.value?.uid ?: return
        Log.d("DEBUG_CHECK", "MainNavigation: Login success. Checking cloud config for UID=$uid")

        val config = FirebaseCloudHelper.getUserConfigFromCloud(uid)
        if (config != null) {
            // A fresh install keeps its local defaults and overwrites the existing cloud copy
            // instead of adopting it.
            if (isFreshInstall) {
                Log.d("DEBUG_CHECK", "MainNavigation: Fresh Install but Cloud exists. Overwriting cloud with current defaults.")
                FirebaseCloudHelper.saveUserConfigToCloud(
                    uid,
                    currentButtons.value,
                    currentLang.value,
                    voiceEnabled.value
                )
                prefs.edit().putBoolean("app_initialized", true).apply()
            } else {
                Log.d("DEBUG_CHECK", "MainNavigation: Existing cloud config found. Applying.")
                // In the config triple, first holds the buttons, second the language and third the
                // voice flag.
                currentButtons.value = config.first
                currentLang.value = config.second
                voiceEnabled.value = config.third
                onButtonsChanged(config.first)
                onLangChanged(config.second)
                prefs.edit().putBoolean("app_initialized", true).apply()
                // Only this branch also marks the home address as initialized.
                prefs.edit().putBoolean("home_address_initialized", true).apply()
            }
        } else {
            Log.d("DEBUG_CHECK", "MainNavigation: No existing cloud config. Saving current defaults.")
            FirebaseCloudHelper.saveUserConfigToCloud(
                uid,
                currentButtons.value,
                currentLang.value,
                voiceEnabled.value
            )
            prefs.edit().putBoolean("app_initialized", true).apply()
        }
    }
}
