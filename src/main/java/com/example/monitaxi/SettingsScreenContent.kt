/*
 * Renders the settings screen inside the given padding: a centered gray notice when configuration
 * is missing, otherwise a lazy list of voice, language, contact and footer rows followed by one
 * row per button. All state and callbacks come in through the constructor and are only forwarded
 * to the row builders.
 */
package com.example.monitaxi

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class SettingsScreenContent(
    private val configMissing: Boolean,
    private val s: AppStrings,
    private val voiceOn: Boolean,
    private val onVoice: (Boolean) -> Unit,
    private val lang: AppLanguage,
    private val onLang: (AppLanguage) -> Unit,
    private val context: Context,
    private val buttons: List<ButtonData>,
    private val editBtn: MutableState<ButtonData?>,
    private val showEditor: MutableState<Boolean>,
    private val onButtons: (List<ButtonData>) -> Unit
) {
    @Composable
    operator fun invoke(p: PaddingValues) {
        if (configMissing) {
            Box(Modifier.padding(p).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No config document found for this user (null).", color = Color.Gray, style = MaterialTheme.typography.bodyLarge)
            }
        } else {
            // The list-building lambda is rebuilt only when a key changes by equality, so a caller
            // passing fresh lambda instances on every recomposition rebuilds it each time.
            val content = remember(s, voiceOn, onVoice, lang, onLang, context, buttons, editBtn, showEditor, onButtons) {
                { scope: LazyListScope ->
                    scope.item { settingsVoiceItem(s, voiceOn, onVoice) }
                    scope.item { settingsLanguageItem(s, lang, onLang) }
                    scope.item { settingsContactItem(s, context) }
                    scope.item { settingsFooter() }
                    // Rows are addressed by position with no stable keys, so three buttons give
                    // indices 0, 1 and 2, each passed with the item scope to its own
                    // ButtonItemContent.
                    scope.items(buttons.size) { idx ->
                        ButtonItemContent(
                            buttons, editBtn, showEditor, onButtons, buttons
                        )(this, idx)
                    }
                }
            }

            LazyColumn(
                modifier = Modifier.padding(p).fillMaxSize(),
                content = content
            )
        }
    }
}
