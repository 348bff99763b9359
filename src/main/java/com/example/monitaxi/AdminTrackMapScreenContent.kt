/*
 * Renders an admin screen for picking a user and viewing that user's location logs either as a map
 * or as a list. Every piece of state is a MutableState passed in by the caller, so the class and
 * the helper composables read and write the same holders. Opening the dropdown sets expanded.
 * Picking an item clears expanded and hands the (id, phone) pair to onUserSelected. Once the
 * caller supplies a selected id, the tab row, log area and manage button appear.
 */
package com.example.monitaxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Tab
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Holds caller-owned state holders and callbacks. Writes such as expanded.value and
 * selectedTab.intValue trigger recomposition of whatever reads them.
 */
internal class AdminTrackMapScreenContent(
    private val selectedUserId: String?,
    private val selectedUserPhone: String?,
    private val onManageUser: (Pair<String, String>) -> Unit,
    private val expanded: MutableState<Boolean>,
    private val isUsersLoading: MutableState<Boolean>,
    private val strings: AppStrings,
    private val users: MutableState<List<Pair<String, String>>>,
    private val onUserSelected: (Pair<String, String>) -> Unit,
    private val selectedTab: MutableIntState,
    private val filteredLogs: List<LocationLog>,
    private val dateFormat: SimpleDateFormat,
    private val isLogsLoading: MutableState<Boolean>,
    private val startDate: MutableState<Calendar?>,
    private val endDate: MutableState<Calendar?>,
    private val userButtons: MutableState<List<ButtonData>>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // User Selection Dropdown
            Box(modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp), contentAlignment = Alignment.TopStart) {
                // Disabled while the user list is loading, so the menu cannot be opened from here
                // until loading ends.
                OutlinedButton(
                    onClick = { expanded.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isUsersLoading.value
                ) {
                    SelectedUserButtonContent(selectedUserPhone, strings)
                }
                // Visibility is bound to expanded, and dismissing by tapping outside clears it.
                DropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false },
                    modifier = Modifier.fillMaxWidth(0.9f)
                ) {
                    UserDropdownContent(users, isUsersLoading, strings, expanded, onUserSelected)
                }
            }

            // Tabs, log area and manage button are shown only when a user id is set. Otherwise a
            // centered prompt fills the same weighted space.
            if (selectedUserId != null) {
                TabRow(selectedTabIndex = selectedTab.intValue) {
                    TabRowContent(selectedTab, strings)
                }
                // weight(1f) gives this box all height left after the tab row and button, which
                // keeps the button pinned at the bottom.
                Box(
                    modifier = Modifier
                        .weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Loading is checked before emptiness, so an empty list that is still loading
                    // shows the spinner rather than the no-logs text.
                    if (isLogsLoading.value) {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    } else if (filteredLogs.isEmpty()) {
                        Text(strings.noLogsAvailable, modifier = Modifier.align(Alignment.Center))
                    } else {
                        // Changing the user, the tab or either date bound makes key discard and
                        // rebuild the tab content, so any state remembered inside it starts fresh.
                        key(selectedUserId, selectedTab.intValue, startDate.value, endDate.value) {
                            // Index 0 is the map tab. Any other index falls through to the log
                            // list.
                            if (selectedTab.intValue == 0) {
                                UserMapTab(filteredLogs, userButtons.value, dateFormat)
                            } else {
                                UserLogsTab(filteredLogs, dateFormat)
                            }
                        }
                    }
                }
                // The pair is sent as (id, phone). If the phone is null the click does nothing,
                // even though an id is selected.
                Button(
                    onClick = { if (selectedUserPhone != null) onManageUser(selectedUserId to selectedUserPhone) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
                ) {
                    ManageUserButtonContent(strings)
                }
            } else {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text(strings.selectUserForMap)
                }
            }
        }
    }
}

@Composable
internal fun SelectedUserButtonContent(selectedUserPhone: String?, strings: AppStrings) {
    // Falls back to the generic prompt until a user's phone is known.
    Text(selectedUserPhone ?: strings.selectUser)
}

/** A spinner while the directory loads, a notice when it is empty, else one item per user. */
@Composable
internal fun UserDropdownContent(
    users: MutableState<List<Pair<String, String>>>,
    isUsersLoading: MutableState<Boolean>,
    strings: AppStrings,
    expanded: MutableState<Boolean>,
    onUserSelected: (Pair<String, String>) -> Unit
) {
    when {
        // Loading takes precedence over an empty list, mirroring the log area's order.
        isUsersLoading.value -> CircularProgressIndicator(Modifier.padding(8.dp))
        users.value.isEmpty() -> Text(strings.noUsersFound, Modifier.padding(16.dp))
        else -> users.value.forEach { user ->
            DropdownMenuItem(
                text = { Text(user.second) },
                onClick = {
                    expanded.value = false
                    onUserSelected(user)
                }
            )
        }
    }
}

@Composable
internal fun TabRowContent(selectedTab: MutableIntState, strings: AppStrings) {
    // List position becomes the tab index: map is 0 and logs is 1, matching the index 0 check in
    // invoke.
    listOf(strings.map, strings.logs).forEachIndexed { index, title ->
        Tab(selected = selectedTab.intValue == index, onClick = { selectedTab.intValue = index }, text = { Text(title) })
    }
}

@Composable
internal fun ManageUserButtonContent(strings: AppStrings) {
    Text(strings.manageUser)
}
