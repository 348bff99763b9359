package com.example.monitaxi.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** The screens draw white and yellow text on dark surfaces, so the app uses a dark scheme. */
@Composable
fun MonitaxiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
