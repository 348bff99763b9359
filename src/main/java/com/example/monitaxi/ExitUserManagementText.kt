/*
 * Shows the localized exit-user-management label; the RowScope receiver means it can only be
 * called inside a row scope.
 */
package com.example.monitaxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ExitUserManagementText(private val adminStrings: AppStrings) {
    @Composable
    fun RowScope.invoke() {
        Text(text = adminStrings.exitUserManagement)
    }
}
