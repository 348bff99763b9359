/*
 * Handles a tap on a taxi destination button. It checks the network, starts order tracking, logs
 * analytics, optionally announces the order, then runs the Yango action for the button's address.
 * With no network it shows the error, also speaks it when voice is on, and returns before any
 * tracking.
 */
package com.example.monitaxi

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.Firebase
import com.google.firebase.analytics.logEvent
import com.google.firebase.analytics.analytics

class MainNavigationTaxiOrder(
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
        Firebase.analytics.logEvent("taxi_click") { param("dest", btn.label) }
        if (voiceEnabled.value) {
            // The announcement joins the ordering text, the label, a period and the orange-button
            // hint, and is spoken before the Yango call.
            onSpeak("${strings.orderingTaxi}${btn.label}. ${strings.clickBottomOrangeButton}", currentLang.value)
        }

        isOrdering.value = true
        try {
            YangoService.executeYangoAction(context, btn.address, strings, btn.label)
        } finally {
            // The finally block clears isOrdering even if the Yango action throws.
            isOrdering.value = false
        }
    }
}
