/*
 * Draws the taxi ordering screen as one scrollable, centred column: an optional banner naming the
 * managed user, then one button per ButtonData between two 20 dp spacers. The constructor takes
 * all data and callbacks, and invoke only reads them. Whether managedUserName is null decides both
 * whether the banner shows and which callback a tapped button calls.
 */
package com.example.monitaxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("FunctionName")
internal class MainTaxiScreenContent(
    private val managedUserName: String?,
    private val buttons: List<ButtonData>,
    private val adminS: AppStrings,
    private val onExitManagedMode: () -> Unit,
    private val yangoInstalled: Boolean,
    private val isOrdering: Boolean,
    private val onOrder: (ButtonData) -> Unit,
    private val onOrderLogOnly: (ButtonData) -> Unit,
) {
    /**
     * As an operator, a caller draws the screen with content(padding); the padding is applied
     * before scrolling, so the scroll area sits inside it.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The banner shows only while managedUserName is non-null, and that same check later
            // routes taps to onOrderLogOnly.
            if (managedUserName != null) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors =
                        CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                        ),
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = adminS.manageUser,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // The name is wrapped in Unicode left-to-right override and
                        // pop-directional-formatting marks, so it is laid out left to right even
                        // inside right-to-left text.
                        Text(
                            text = "\u202D$managedUserName\u202C",
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        TextButton(onClick = onExitManagedMode) {
                            // The button label comes from ExitUserManagementText built from
                            // adminS; its invoke is called inside with.
                            with(ExitUserManagementText(adminS)) { invoke() }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(20.dp))
            // Every button shares one enabled state: enabled only if yangoInstalled is true and
            // isOrdering is false, so it is disabled while isOrdering is true.
            buttons.forEach { btn ->
                TaxiButton(
                    btn = btn,
                    isEnabled = yangoInstalled && !isOrdering,
                    onOrder = {
                        if (managedUserName == null) {
                            // In normal mode the tap goes to onOrder.
                            onOrder(btn)
                        } else {
                            // In managed mode the same tap goes to onOrderLogOnly.
                            onOrderLogOnly(btn)
                        }
                    },
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}
