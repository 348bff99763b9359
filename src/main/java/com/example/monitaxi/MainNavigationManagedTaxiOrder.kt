/*
 * Handles a tap on a managed taxi button. It checks connectivity, starts order tracking, logs
 * analytics, then runs the Yango action for the button's address. With no network it shows the
 * error as a toast, also speaks it when voice is on, and returns before tracking or logging.
 * isOrdering is true only while the Yango call runs.
 */
package com.example.monitaxi

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.Firebase
import com.google.firebase.analytics.logEvent
import com.google.firebase.analytics.analytics

class MainNavigationManagedTaxiOrder(
    private val context: Context,
    private val strings: AppStrings,
    private val onSpeak: (String, AppLanguage) -> Unit,
    private val btn: ButtonData,
    private val voiceEnabled: MutableState<Boolean>,
    private val currentLang: MutableState<AppLanguage>,
    private val isOrdering: MutableState<Boolean>
) {

    suspend operator fun invoke() {
        if (!NetworkHelper.isNetworkAvailable(context)) {
            Toast.makeText(context, strings.networkError, Toast.LENGTH_SHORT).show()
            if (voiceEnabled.value) {
                onSpeak(strings.networkError, currentLang.value)
            }
            return
        }
        LocationTracker.triggerOrderTracking(context)
        // This uses its own event name, separate from the plain taxi_click event.
        Firebase.analytics.logEvent("taxi_click_managed") { param("dest", btn.label) }

        isOrdering.value = true
        try {
            YangoService.executeYangoAction(context, btn.address, strings, btn.label)
        } finally {
            // Resetting in finally clears the ordering state even when the Yango action throws.
            isOrdering.value = false
        }
    }
}
