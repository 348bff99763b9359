/*
 * Shows the localized cancel label as a row item; the RowScope argument is never used.
 */
package com.example.monitaxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ExitConfirmationDialogCancelText(
    private val strings: AppStrings
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        Text(strings.cancel)
    }
}
