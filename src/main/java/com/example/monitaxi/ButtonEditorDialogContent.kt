/*
 * Shows a dialog for adding or editing a button record with a label, an address and a color.
 * ButtonEditorDialog keeps every value in remembered state holders and passes them into
 * ButtonEditorDialogContent, which draws the fields and writes user input back into those same
 * holders. Editing the address sets showSuggs, which reruns a LaunchedEffect that fetches address
 * suggestions. Tapping a suggestion writes it into the address and clears showSuggs, which empties
 * the list. Save builds a ButtonData from the current state, keeping the existing id when editing
 * and creating a new UUID when adding.
 */
package com.example.monitaxi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * Keeps no state of its own, because every mutable field is a holder owned by ButtonEditorDialog.
 * Creating a new instance on each recomposition therefore loses nothing.
 */
private class ButtonEditorDialogContent(
private val scrollState: ScrollState,
private val existing: ButtonData?,
private val strings: AppStrings,
private val label: MutableState<String>,
private val addrFieldOffset: MutableFloatState,
private val addr: MutableState<String>,
private val showSuggs: MutableState<Boolean>,
private val suggs: MutableState<List<String>>,
private val colors: List<Color>,
private val selectedColor: MutableIntState,
private val onDismiss: () -> Unit,
private val onSave: (ButtonData) -> Unit
) {
@Composable
operator fun invoke() {
    Column(
        modifier = Modifier.padding(24.dp).verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // A null existing means add mode, and this choice also decides at save time whether a new
        // id is made.
        Text(
            if (existing == null) strings.add else strings.edit,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        OutlinedTextField(
            value = label.value,
            onValueChange = { label.value = it },
            label = { labelContent(strings) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // Track the vertical position of the address block within its parent
        Column(modifier = Modifier.onGloballyPositioned {
            addrFieldOffset.floatValue = it.positionInParent().y
        }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedTextField(
                value = addr.value,
                onValueChange = { addr.value = it; showSuggs.value = true },
                label = { addressLabelContent(strings) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // Both conditions are needed. showSuggs is true while typing even when no results have
            // come back yet, and suggs may still hold old results after a pick until the effect
            // clears it.
            if (suggs.value.isNotEmpty() && showSuggs.value) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    suggestionsContent(suggs, addr, showSuggs)
                }
            }
        }
        Column(verticalArrangement = Arrangement.Top) {
            Text("${strings.color}:", style = MaterialTheme.typography.bodyMedium)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Draws one circle per palette entry. weight(1f) splits the row width evenly after
                // the 8dp gaps (six gaps for seven colors), and aspectRatio(1f) keeps each circle
                // round.
                for (c in colors) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .background(c, shape = CircleShape)
                            .border(
                                width = if (selectedColor.intValue == c.toArgb()) 3.dp else 1.dp,
                                color = Color.Black,
                                shape = CircleShape
                            )
                            .clickable {
                                selectedColor.intValue = c.toArgb()
                            },
                    )
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = onDismiss) { dismissButtonContent(strings) }
            Spacer(modifier = Modifier.width(8.dp))
            // The handler only calls onSave and does not close the dialog itself. Label and
            // address are passed as typed, including empty strings.
            Button(
                onClick = {
                    onSave(
                        ButtonData(
                            existing?.id ?: UUID.randomUUID().toString(),
                            label.value,
                            Color(selectedColor.intValue),
                            addr.value,
                            null
                        )
                    )
                },
            ) { saveButtonContent(strings) }
        }
    }
}

}

/**
 * The first entry, White, is the default color for new buttons.
 */
private val editorPalette = listOf(
    Color.White, Color.Blue, Color.Red, Color(0xFF2E7D32), Color(0xFFFF9800), Color.Yellow, Color(0xFF8E24AA)
)

/**
 * The add/edit dialog: holds the editor's state, asks GooglePlacesService for address suggestions
 * while the address is typed, and hands the finished button to onSave.
 */
@Composable
fun ButtonEditorDialog(existing: ButtonData?, strings: AppStrings, onDismiss: () -> Unit, onSave: (ButtonData) -> Unit) {
    // Read during composition because the suggestion lookup below needs a Context.
    val context = LocalContext.current
    val label = remember { mutableStateOf(existing?.label ?: "") }
    val addr = remember { mutableStateOf(existing?.address ?: "") }
    // Uses the existing color when editing, otherwise the first palette entry, and stores it as an
    // ARGB int for comparison with the palette.
    val selectedColor = remember { mutableIntStateOf((existing?.color ?: editorPalette[0]).toArgb()) }
    val suggs = remember { mutableStateOf<List<String>>(emptyList()) }
    val showSuggs = remember { mutableStateOf(false) }
    val addrFieldOffset = remember { mutableFloatStateOf(0f) }
    val scrollState = rememberScrollState()

    // Reruns whenever the address text or showSuggs changes. When showSuggs is false the list is
    // cleared without calling the service. This is the case on first open in edit mode and right
    // after a suggestion is tapped.
    LaunchedEffect(addr.value, showSuggs.value) {
        suggs.value = if (showSuggs.value) GooglePlacesService.getAddressSuggestions(context, addr.value) else emptyList()
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            // A new content object is built and invoked on each recomposition. Its state survives
            // because it lives in the remember calls above.
            ButtonEditorDialogContent(
                scrollState, existing, strings, label, addrFieldOffset, addr, showSuggs, suggs,
                editorPalette, selectedColor, onDismiss, onSave
            )()
        }
    }
}

/**
 * Captions are passed as composable lambdas into the text field's label slot, which places and
 * animates them.
 */
@Composable
private fun labelContent(strings: AppStrings) {
    Text(strings.label)
}

@Composable
private fun addressLabelContent(strings: AppStrings) {
    Text(strings.address)
}

/** A tapped suggestion becomes the address and closes the list. */
@Composable
private fun suggestionsContent(suggs: MutableState<List<String>>, addr: MutableState<String>, showSuggs: MutableState<Boolean>) {
    // Each suggestion is a full-width tappable row. The tap sets the address and hides the list,
    // and the resulting change of effect keys empties suggs.
    suggs.value.forEach { suggestion ->
        Text(
            suggestion,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    addr.value = suggestion
                    showSuggs.value = false
                }
                .padding(12.dp)
        )
    }
}

/**
 * Caption for the cancel button, which calls onDismiss directly.
 */
@Composable
private fun dismissButtonContent(strings: AppStrings) {
    Text(strings.cancel)
}

/**
 * Caption for the save button, whose click builds the ButtonData above.
 */
@Composable
private fun saveButtonContent(strings: AppStrings) {
    Text(strings.save)
}
