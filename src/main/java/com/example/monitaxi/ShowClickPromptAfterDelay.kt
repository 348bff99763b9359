package com.example.monitaxi

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Displays the "click prompt" toast message after a 2-second delay
 * and resets the click counter.
 */
suspend fun showClickPromptAfterDelay(
    context: Context,
    strings: AppStrings,
    currentToast: MutableState<Toast?>,
    clickCount: MutableIntState
) {
    // If the calling coroutine is cancelled during this wait, no toast is shown and the counter
    // keeps its value.
    delay(2000L)
    // Cancelling the previous toast first keeps prompts from stacking up in the queue.
    currentToast.value?.cancel()
    currentToast.value = Toast.makeText(context, strings.locationPermissionRequired, Toast.LENGTH_SHORT)
    currentToast.value?.show()
    // The counter is reset only after the toast has been shown.
    clickCount.intValue = 0
}
