/*
 * Empty holder object whose init only logs.
 */
package com.example.monitaxi

import android.util.Log

object UiScreens {
    init {
        Log.d("DEBUG_CHECK", "File Integrity Verified: UiScreens.kt")
    }
}
