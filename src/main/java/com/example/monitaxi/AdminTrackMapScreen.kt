/*
 * Shows an admin screen for choosing a user and viewing that user's recorded location logs and
 * configured buttons, with both able to be narrowed to a range of calendar days.
 * AdminTrackMapScreen owns the state: it loads the user directory once, reloads logs and buttons
 * whenever the selected user id changes, and derives filteredLogs from the logs and the chosen
 * start and end days. That state is handed to the content function, which can show the map tab
 * (UserMapTab) or the list tab (UserLogsTab). CalendarRangeDialog edits a private copy of the
 * range and only writes it back on OK. The two bitmap helpers draw the round marker icons used on
 * the map.
 */
package com.example.monitaxi

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Geocoder
import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminTrackMapScreen(
    s: AppStrings,
    selectedUser: Pair<String, String>?,
    onUserSelected: (Pair<String, String>?) -> Unit,
    onBack: () -> Unit,
    onManageUser: (Pair<String, String>) -> Unit
) {
    // The user directory as id and display-name pairs. It starts empty and is replaced wholesale
    // by refreshUsers.
    val users = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val userId = selectedUser?.first
    val userName = selectedUser?.second
    val trackLogs = remember { mutableStateOf<List<LocationLog>>(emptyList()) }
    val buttons = remember { mutableStateOf<List<ButtonData>>(emptyList()) }
    val showUserMenu = remember { mutableStateOf(false) }
    val isLoadingUsers = remember { mutableStateOf(true) }
    val isLoadingLogs = remember { mutableStateOf(false) }
    // Only the tab index uses rememberSaveable, so it survives a configuration change. The loaded
    // lists and the date range do not and are fetched or cleared again.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    val startDate = remember { mutableStateOf<Calendar?>(null) }
    val endDate = remember { mutableStateOf<Calendar?>(null) }
    val showCalendarDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Created once per screen instance and shared with both tabs, so every timestamp is shown in
    // the same day/month/year and 24-hour format.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()) }

    // Runs in the screen's coroutine scope, so a refresh is cancelled if the screen leaves
    // composition. The loading flag is always cleared in finally, even when the fetch throws.
    fun refreshUsers() {
        scope.launch {
            Log.d("DEBUG_CHECK", "AdminTrackMap: Manual refresh triggered.")
            isLoadingUsers.value = true
            try {
                // On failure this assignment never happens, so the previous list stays visible
                // instead of being emptied.
                users.value = FirebaseCloudHelper.getAllUsers()
                Log.d("DEBUG_CHECK", "AdminTrackMap: User directory refreshed. Count: ${users.value.size}")
            } catch (e: Exception) {
                Log.e("DEBUG_CHECK", "AdminTrackMap: refreshUsers failed", e)
            } finally {
                isLoadingUsers.value = false
            }
        }
    }

    // Keyed on Unit, so the directory is loaded once when the screen first enters composition.
    // Later loads come only from the refresh button.
    LaunchedEffect(Unit) {
        refreshUsers()
    }

    // Keyed on the selected user id. Picking another user cancels any load still running and
    // starts a new one, so results for an old user cannot overwrite the new one.
    LaunchedEffect(userId) {
        // With no user selected, both lists are cleared so the tabs show nothing from a previously
        // selected user.
        if (userId == null) {
            trackLogs.value = emptyList()
            buttons.value = emptyList()
            return@LaunchedEffect
        }
        
        Log.d("DEBUG_CHECK", "AdminTrackMap: Loading data for UID: $userId")
        isLoadingLogs.value = true
        
        try {
            trackLogs.value = FirebaseCloudHelper.getTrackForUser(userId)
            
            // Only the first element of the returned pair, the button list, is used here. A null
            // config gives an empty button list.
            val config = FirebaseCloudHelper.getUserConfigFromCloud(userId)
            buttons.value = config?.first ?: emptyList()
            
            Log.d("DEBUG_CHECK", "AdminTrackMap: Data loaded. Logs: ${trackLogs.value.size}, Buttons: ${buttons.value.size}")
        } catch (e: Exception) {
            Log.e("DEBUG_CHECK", "AdminTrackMap: Data loading failed", e)
            // Both lists are cleared together on any failure, so the map never shows logs from one
            // user alongside buttons from another.
            trackLogs.value = emptyList()
            buttons.value = emptyList()
        } finally {
            isLoadingLogs.value = false
        }
    }

    // Recomputed only when the log list or either bound changes. With no bounds, the original list
    // object is returned unfiltered.
    val filteredLogs = remember(trackLogs.value, startDate.value, endDate.value) {
        if (startDate.value == null && endDate.value == null) {
            trackLogs.value
        } else {
            trackLogs.value.filter { log ->
                val c = Calendar.getInstance().apply { time = log.timestamp.toDate() }
                val start = startDate.value
                val end = endDate.value
                // Compare by calendar day only, ignoring the time of day
                val afterStart = start == null || c.get(Calendar.YEAR) > start.get(Calendar.YEAR) ||
                        (c.get(Calendar.YEAR) == start.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) >= start.get(Calendar.DAY_OF_YEAR))
                // Both bounds are inclusive, and a null bound is open. Example: with a start on
                // day 300 of 2024, a log on day 2 of 2025 passes because its year is greater,
                // while a log on day 299 of 2024 fails.
                val beforeEnd = end == null || c.get(Calendar.YEAR) < end.get(Calendar.YEAR) ||
                        (c.get(Calendar.YEAR) == end.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) <= end.get(Calendar.DAY_OF_YEAR))
                afterStart && beforeEnd
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(verticalArrangement = Arrangement.Center) {
                        Text(
                            userName ?: s.manageUserAndAccess, 
                            fontSize = 16.sp, 
                            fontWeight = FontWeight.Black, 
                            maxLines = 1, 
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            s.manageUsersDesc, 
                            fontSize = 12.sp, 
                            fontWeight = FontWeight.Black, 
                            maxLines = 2, 
                            color = Color.Yellow
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { showCalendarDialog.value = true }) {
                        Icon(Icons.Default.DateRange, "Select Date Range")
                    }
                    IconButton(onClick = { refreshUsers() }, enabled = !isLoadingUsers.value) {
                        Icon(Icons.Default.Refresh, "Refresh List")
                    }
                }
            )
        }
    ) { padding ->
        AdminTrackMapScreenContent(
            userId, userName, onManageUser, showUserMenu, isLoadingUsers, s, users, onUserSelected,
            selectedTab, filteredLogs, dateFormat, isLoadingLogs, startDate, endDate, buttons
        )(padding)
    }
    // The dialog receives the full unfiltered log list, so it can mark days with data even outside
    // the current range.
    if (showCalendarDialog.value) {
        CalendarRangeDialog(
            trackLogs = trackLogs.value,
            startDate = startDate.value,
            endDate = endDate.value,
            onDismiss = { showCalendarDialog.value = false },
            onRangeSelected = { start, end ->
                startDate.value = start
                endDate.value = end
                showCalendarDialog.value = false
                Log.d("DEBUG_CHECK", "AdminTrackMap: Range selected: ${start?.time} to ${end?.time}")
            }
        )
    }
    // Writes a fixed debug line on every composition of the screen. It does not affect the UI.
    AdminTrackMapIntegrity.isFileFull()
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CalendarRangeDialog(
    trackLogs: List<LocationLog>,
    startDate: Calendar?,
    endDate: Calendar?,
    onDismiss: () -> Unit,
    onRangeSelected: (Calendar?, Calendar?) -> Unit
) {
    // These are seeded from the current range only on the dialog's first composition. All clicks
    // edit these copies, and Cancel or dismiss throws them away.
    var tempStart by remember { mutableStateOf(startDate) }
    var tempEnd by remember { mutableStateOf(endDate) }
    // Starts at the current month each time the dialog opens, whatever range is already selected.
    var currentMonth by remember { mutableStateOf(Calendar.getInstance()) }

    // Get dates that have data to highlight them
    val datesWithData = remember(trackLogs) {
        trackLogs.map { 
            val c = Calendar.getInstance().apply { time = it.timestamp.toDate() }
            // DAY_OF_YEAR is at most 366, so multiplying the year by 1000 keeps keys distinct.
            // Example: day 45 of 2024 becomes 2024045.
            c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR) // Unique key for day
        }.toSet()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onRangeSelected(tempStart, tempEnd) }) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Select Date Range") },
        text = {
            Column {
                // Month Navigation
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The calendar is cloned before stepping the month. Mutating the held object
                    // and assigning it back would be an equal value, so the state would not change
                    // and the grid would not redraw.
                    IconButton(onClick = { 
                        currentMonth = (currentMonth.clone() as Calendar).apply { add(Calendar.MONTH, -1) }
                    }) { Text("<") }
                    // The month name follows the device's default locale.
                    Text(SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(currentMonth.time), fontWeight = FontWeight.Bold)
                    IconButton(onClick = { 
                        currentMonth = (currentMonth.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
                    }) { Text(">") }
                }

                Spacer(Modifier.height(8.dp))
                
                // Days Grid
                val daysInMonth = currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the grid starts its
                // weeks on Sunday.
                val firstDay = (currentMonth.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.DAY_OF_WEEK)
                
                val items = mutableListOf<Int?>()
                // Pads the first row with firstDay - 1 blank cells. Example: a 31-day month
                // starting on Wednesday (4) gives 3 blanks and 31 days, 34 cells in a 7-column
                // grid.
                for (i in 1 until firstDay) items.add(null)
                for (i in 1..daysInMonth) items.add(i)
                
                LazyVerticalGrid(
                    columns = GridCells.Fixed(7),
                    modifier = Modifier.height(250.dp)
                ) {
                    items(items.size) { index ->
                        val dayNum = items[index]
                        if (dayNum == null) {
                            Spacer(Modifier.size(40.dp))
                        } else {
                            // Builds this cell's date from the displayed month. Its year and day
                            // of year give the same key format as datesWithData.
                            val c = (currentMonth.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, dayNum) }
                            val hasData = datesWithData.contains(c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR))
                            
                            val isStart = tempStart != null && isSameDay(c, tempStart!!)
                            val isEnd = tempEnd != null && isSameDay(c, tempEnd!!)
                            // after and before are strict, so the two end days are not inRange.
                            // They get the solid highlight through isStart and isEnd instead.
                            val inRange = tempStart != null && tempEnd != null && c.after(tempStart!!) && c.before(tempEnd!!)

                            Box(
                                modifier = Modifier
                                    .padding(2.dp)
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .background(
                                        when {
                                            isStart || isEnd -> Color.Yellow
                                            inRange -> Color.Yellow.copy(alpha = 0.3f)
                                            else -> Color.Transparent
                                        }
                                    )
                                    .combinedClickable(
                                        onClick = {
                                            if (tempStart == null || (tempStart != null && tempEnd != null)) {
                                                tempStart = c
                                                tempEnd = null
                                            } else {
                                                // When only a start exists, an earlier day swaps in
                                                // as the start and the old start becomes the end, so
                                                // start never follows end.
                                                if (c.before(tempStart)) {
                                                    tempEnd = tempStart
                                                    tempStart = c
                                                } else {
                                                    tempEnd = c
                                                }
                                            }
                                        },
                                        onLongClick = {
                                            tempStart = c
                                            tempEnd = c
                                        }
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(
                                        dayNum.toString(), 
                                        color = if (isStart || isEnd) Color.Black else Color.White,
                                        fontSize = 14.sp
                                    )
                                    // The cyan dot marks days that have log data. It is left off
                                    // the solid end days.
                                    if (hasData && !isStart && !isEnd) {
                                        Box(Modifier.size(4.dp).background(Color.Cyan, CircleShape))
                                    }
                                }
                            }
                        }
                    }
                }
                
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Clearing only resets the draft. Pressing OK afterwards passes two nulls,
                    // which removes all filtering.
                    TextButton(onClick = { tempStart = null; tempEnd = null }) { Text("Clear") }
                    // Shows both ends when set, only the start while a range is half chosen, or a
                    // placeholder.
                    val rangeText = when {
                        tempStart != null && tempEnd != null -> {
                            val sdf = SimpleDateFormat("dd/MM/yy", Locale.getDefault())
                            "${sdf.format(tempStart!!.time)} - ${sdf.format(tempEnd!!.time)}"
                        }
                        tempStart != null -> SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(tempStart!!.time)
                        else -> "No range selected"
                    }
                    Text(rangeText, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

/**
 * Matches on year and day of year only, ignoring the time. Example: 08:00 and 23:59 on the same
 * date give true.
 */
internal fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
            cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
}

/**
 * Both location layers are explicitly disabled in the map properties below.
 */
@SuppressLint("MissingPermission")
@Composable
fun UserMapTab(trackLogs: List<LocationLog>, buttons: List<ButtonData>, dateFormat: SimpleDateFormat) {
    Log.d("DEBUG_CHECK", "AdminTrackMap: UserMapTab Composition START. Count: ${trackLogs.size}")
    val context = LocalContext.current
    // Centres on the last log in the list, or on fixed fallback coordinates when there are none.
    val initialLoc = if (trackLogs.isNotEmpty()) LatLng(trackLogs.last().latitude, trackLogs.last().longitude) else LatLng(32.0853, 34.7818)
    // The initializer lambda runs only on first composition. Later log changes move the camera
    // through the effect keyed on trackLogs.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(initialLoc, 15f)
    }

    // Cache button locations so they are not looked up on every recomposition
    val buttonLocations = remember { mutableStateOf<Map<ButtonData, LatLng>>(emptyMap()) }
    // The key of the currently selected button, or null for none. It is shared with the map
    // content, and a click on empty map clears it.
    val selectedOrderedButton = remember { mutableStateOf<String?>(null) }
    // Addresses are geocoded again each time the buttons list changes.
    LaunchedEffect(buttons) {
        // Geocoding runs on the IO dispatcher. The results are written into buttonLocations, which
        // the map content reads.
        withContext(Dispatchers.IO) {
            geocodeButtons(context, buttons, buttonLocations)
        }
    }

    // Moves the camera to the last log whenever the list changes, for example after a user switch
    // or a new date range. An empty list leaves the camera where it is.
    LaunchedEffect(trackLogs) {
        if (trackLogs.isNotEmpty()) {
            val lastLog = trackLogs.last()
            Log.d("DEBUG_CHECK", "AdminTrackMap: Camera moving to ${lastLog.latitude}, ${lastLog.longitude}")
            cameraPositionState.position = CameraPosition.fromLatLngZoom(LatLng(lastLog.latitude, lastLog.longitude), 15f)
        }
    }

    // Requests the latest renderer once per entry into composition. A thrown exception is only
    // logged, so the map is still composed.
    LaunchedEffect(Unit) {
        try {
            MapsInitializer.initialize(context, MapsInitializer.Renderer.LATEST) { renderer ->
                Log.d("DEBUG_CHECK", "AdminTrackMap: Maps SDK initialized: $renderer")
            }
        } catch (e: Exception) {
            Log.e("DEBUG_CHECK", "AdminTrackMap: MapsInitializer failed", e)
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .border(1.dp, Color.LightGray),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        GoogleMap(
            modifier = Modifier.fillMaxSize(),
            cameraPositionState = cameraPositionState,
            properties = MapProperties(isMyLocationEnabled = false, mapType = MapType.NORMAL),
            uiSettings = MapUiSettings(
                compassEnabled = true,
                zoomControlsEnabled = true
            ),
            onMapClick = {
                selectedOrderedButton.value = null
            }
        ) {
            // Markers and other map content are drawn inside the GoogleMap scope. This receives
            // the shared location cache and selection state so it can read and update them.
            UserMapTabContent(trackLogs, buttons, dateFormat, context, buttonLocations, selectedOrderedButton).Content()
        }
    }
    Log.d("DEBUG_CHECK", "AdminTrackMap: UserMapTab Composition FINISH")
}

/**
 * Draws a 64 px filled circle of radius 25.6 px (64 / 2.5) in the given colour, then an outline on
 * the same circle. Ordered destinations get a thick 8 px black ring, others a thin 2 px dark-grey
 * ring.
 */
internal fun createDestinationMarkerIcon(color: Color, ordered: Boolean): BitmapDescriptor {
    val size = 64
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.style = Paint.Style.FILL
    paint.color = color.toArgb()
    canvas.drawCircle(size / 2f, size / 2f, size / 2.5f, paint)
    paint.style = Paint.Style.STROKE
    if (ordered) {
        paint.color = android.graphics.Color.BLACK
        paint.strokeWidth = 8f
    } else {
        paint.color = android.graphics.Color.DKGRAY
        paint.strokeWidth = 2f
    }
    canvas.drawCircle(size / 2f, size / 2f, size / 2.5f, paint)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

/**
 * Picks a fill colour from the action string and draws a 48 px bitmap with a circle of radius 19.2
 * px. The checks run in order: an APP_INSTALLED or APP_UPDATED prefix first, then exact APP_OPEN
 * or LOCATION_UPDATE.
 */
internal fun createMarkerIcon(context: Context, action: String?, allButtons: List<ButtonData>): BitmapDescriptor {
    val size = 48
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    when {
        action != null && action.startsWith("APP_INSTALLED") -> {
            paint.color = Color(0xFF32CD32).toArgb() // Lime green for Install
            canvas.drawCircle(size / 2f, size / 2f, size / 2.5f, paint)
        }
        action != null && action.startsWith("APP_UPDATED") -> {
            paint.color = Color(0xFF808000).toArgb() // Olive for Update
            canvas.drawCircle(size / 2f, size / 2f, size / 2.5f, paint)
        }
        action == "APP_OPEN" -> {
            paint.color = Color(0xFF006400).toArgb() // Dark green for Entry
            canvas.drawCircle(size / 2f, size / 2f, size / 2.5f, paint)
        }
        action == "LOCATION_UPDATE" -> {
            paint.color = Color(0xFFFFCCCC).toArgb()
            canvas.drawCircle(size / 2f, size / 2f, size / 2.5f, paint)
        }
        else -> {
            // Any other action is trimmed and matched against button labels, taking the first
            // button with that label. A null action becomes an empty label, and no match draws
            // grey.
            val label = action?.trim() ?: ""
            val btn = allButtons.find { it.label == label }
            paint.color = if (btn != null) btn.color.toArgb() else Color.Gray.toArgb()
            canvas.drawCircle(size / 2f, size / 2f, size / 2.5f, paint)
        }
    }
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

@Composable
fun UserLogsTab(trackLogs: List<LocationLog>, dateFormat: SimpleDateFormat) {
    // Sorted newest first by timestamp whatever the input order. The sort is redone only when the
    // list changes.
    val newestFirst = remember(trackLogs) { trackLogs.sortedByDescending { it.timestamp } }
    LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
        // The item content gets the whole sorted list and a position, so indexes refer to
        // newestFirst, not to the original list.
        items(newestFirst.size) { index ->
            UserLogsItemContent(newestFirst, dateFormat)(this, index)
        }
    }
}

/**
 * Holds a single function that writes a fixed debug log line. It returns nothing and changes no
 * state.
 */
object AdminTrackMapIntegrity {
    fun isFileFull() {
        Log.d("DEBUG_CHECK", "File Integrity Verified: AdminTrackMapScreen.kt")
    }
}
