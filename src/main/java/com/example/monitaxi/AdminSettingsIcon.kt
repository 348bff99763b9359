/*
 * Wraps the Material admin-panel icon in a callable composable whose accessibility description
 * comes from AppStrings.
 */
package com.example.monitaxi

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class AdminSettingsIcon(private val strings: AppStrings) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.AdminPanelSettings, contentDescription = strings.adminSettings)
    }
}
