package com.example.monitaxi

import android.util.Log
import androidx.compose.runtime.MutableState

/**
 * Saves the current configuration for the user currently being managed by the admin
 * to the cloud, then returns to the admin map.
 */
fun saveManagedUserConfig(
    managedUser: MutableState<Pair<String, String>?>,
    currentButtons: MutableState<List<ButtonData>>,
    currentLang: MutableState<AppLanguage>,
    voiceEnabled: MutableState<Boolean>,
    showExitConfirmation: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    showAdminMap: MutableState<Boolean>
) {
    Log.d("DEBUG_CHECK", "Admin: Saving managed user config to cloud.")

    // The cloud save only runs when a managed user is set, using the first pair element as the
    // key, but the state reset below runs either way.
    managedUser.value?.let { user ->
        FirebaseCloudHelper.saveUserConfigToCloud(
            user.first,
            currentButtons.value,
            currentLang.value,
            voiceEnabled.value
        )
    }

    showExitConfirmation.value = false
    // Clearing the managed user ends management mode, and the flags below then switch the view
    // from settings to the admin map.
    managedUser.value = null
    showSettings.value = false
    showAdminMap.value = true
}
