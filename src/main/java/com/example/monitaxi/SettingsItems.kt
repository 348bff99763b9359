/*
 * Builds the rows of a settings list in Compose, each labeled from AppStrings. The voice and
 * language rows hold no state of their own: they show the values passed in and report taps through
 * callbacks, so the caller must feed the new value back for the row to change. The contact row
 * keeps its own dialog and field state, checks the fields when Send is tapped and hands a valid
 * message to FirebaseCloudHelper from a coroutine.
 */
package com.example.monitaxi

import android.content.Context
import android.util.Patterns
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun settingsVoiceItem(s: AppStrings, voiceOn: Boolean, onVoice: (Boolean) -> Unit) {
    // Toggling calls onVoice with the new value; the switch only moves once voiceOn comes back
    // changed.
    ListItem(
        headlineContent = { Text(s.voiceGuide) },
        trailingContent = { Switch(checked = voiceOn, onCheckedChange = onVoice) }
    )
}

/** Each language is named in its own language, so it can be found whatever the current one is. */
@Composable
fun settingsLanguageItem(s: AppStrings, lang: AppLanguage, onLang: (AppLanguage) -> Unit) {
    ListItem(
        headlineContent = { Text(s.language) },
        supportingContent = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per AppLanguage entry in declaration order; the chip equal to lang is
                // selected, and tapping any chip, even the selected one, calls onLang.
                AppLanguage.entries.forEach { l ->
                    FilterChip(
                        selected = l == lang,
                        onClick = { onLang(l) },
                        label = { Text(l.locale.getDisplayLanguage(l.locale)) }
                    )
                }
            }
        }
    )
}

/** Contact us: a form whose message is stored in the cloud once every field is filled and valid. */
@Composable
fun settingsContactItem(s: AppStrings, context: Context) {
    // Coroutines from this scope are cancelled when the row leaves composition, and an unfinished
    // send goes with them.
    val scope = rememberCoroutineScope()
    // Dialog and field state survive recomposition only; nothing here is saved across recreation
    // of the activity.
    var showForm by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    val toast = { text: String -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }

    ListItem(headlineContent = { Text(s.contactUs) }, modifier = Modifier.clickable { showForm = true })
    // Dismissing or cancelling only hides the dialog, so typed fields reappear when it is opened
    // again.
    if (showForm) {
        AlertDialog(
            onDismissRequest = { showForm = false },
            title = { Text(s.aboutMonitaxi) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text(s.name) }, singleLine = true)
                    OutlinedTextField(phone, { phone = it }, label = { Text(s.phoneNumber) }, singleLine = true)
                    OutlinedTextField(email, { email = it }, label = { Text(s.emailAddress) }, singleLine = true)
                    OutlinedTextField(message, { message = it }, label = { Text(s.message) })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    when {
                        // Checks run in order and only the first failure is toasted: blank fields,
                        // then the trimmed email, then the phone.
                        listOf(name, phone, email, message).any { it.isBlank() } -> toast(s.fillAllFields)
                        !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> toast(s.emailNotValid)
                        // Spaces and hyphens are dropped before matching an optional plus and 9 to
                        // 15 digits: "050-123 4567" becomes "0501234567", ten digits, and passes;
                        // "+972 50" leaves five digits and fails.
                        !Regex("\\+?\\d{9,15}").matches(phone.filterNot { it == ' ' || it == '-' }) -> toast(s.phoneNotValid)
                        else -> scope.launch {
                            // Values are only trimmed for sending, so the phone goes out with its
                            // inner spaces and hyphens kept.
                            if (FirebaseCloudHelper.sendContactMessage(name.trim(), phone.trim(), email.trim(), message.trim())) {
                                toast(s.messageSentSuccessfully)
                                showForm = false
                                name = ""; phone = ""; email = ""; message = ""
                            } else {
                                // On failure the dialog stays open with the fields intact, so the
                                // user can send again.
                                toast(s.networkError)
                            }
                        }
                    }
                }) { Text(s.send) }
            },
            dismissButton = { TextButton(onClick = { showForm = false }) { Text(s.cancel) } }
        )
    }
}

@Composable
fun settingsFooter() {
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
}
