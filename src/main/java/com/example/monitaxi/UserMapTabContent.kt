/*
 * Draws one user's location history on a Compose map. Each log entry gets a marker, and a blue
 * line joins the entries in list order. Each placed button also gets a marker, and its icon,
 * snippet and tap behaviour depend on whether any log's destination equals the button's label.
 * Tapping such a button stores its label in the shared selectedOrderedButtonLabel state. While
 * that label matches a button, dashed black lines run from each matching log to that button's
 * location. Content emits maps-compose Marker and Polyline calls, so it must be called from within
 * a map's content.
 */
package com.example.monitaxi

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberMarkerState
import java.text.SimpleDateFormat

class UserMapTabContent(
    private val trackLogs: List<LocationLog>,
    private val buttons: List<ButtonData>,
    private val dateFormat: SimpleDateFormat,
    private val context: Context,
    private val buttonLocations: MutableState<Map<ButtonData, LatLng>>,
    private val selectedOrderedButtonLabel: MutableState<String?>
) {
    @Composable
    fun Content() {
        // Show all locations
        Log.d("DEBUG_CHECK", "AdminTrackMap: Drawing ${trackLogs.size} points on map")
        for ((i, log) in trackLogs.withIndex()) {
            // Numbering starts at 1, so the first log is shown as "1." in its title or snippet.
            val logIndex = i + 1
            val pos = LatLng(log.latitude, log.longitude)
            // The icon is kept across recompositions and rebuilt only when the log's destination
            // or the button list changes.
            val markerIcon = remember(log.destination, buttons) {
                createMarkerIcon(context, log.destination, buttons)
            }
            // APP_OPEN, APP_INSTALLED… and APP_UPDATED… map to readable event names. Any other
            // non-null destination except the two plain location-update values counts as an order.
            // A null prefix makes the title fall back to the numbered timestamp.
            val prefix =
                when {
                    log.destination == "APP_OPEN" -> "App opened"
                    log.destination?.startsWith("APP_INSTALLED") == true -> "App Installed"
                    log.destination?.startsWith("APP_UPDATED") == true -> "App Updated"
                    log.destination != null && log.destination != "LOCATION_UPDATE" && log.destination != "Background Update" -> "Order: ${log.destination}"
                    else -> null
                }
            // For APP_ destinations containing a colon, the trimmed text after the first colon
            // replaces the address, so "APP_INSTALLED: abc" shows "abc".
            val label = if (log.destination != null && log.destination.startsWith("APP_") && log.destination.contains(":")) {
                log.destination.substringAfter(":").trim()
            } else {
                log.address
            }
            // With a prefix, the number and time move into the snippet above the label; without
            // one, they form the title and the snippet is just the label.
            Marker(
                state = MarkerState(pos),
                icon = markerIcon,
                title = prefix ?: "${logIndex}. ${dateFormat.format(log.timestamp.toDate())}",
                snippet = if (prefix != null) "${logIndex}. ${dateFormat.format(log.timestamp.toDate())}\n$label" else label
            )
        }
        // Draw the blue polyline for tracking
        if (trackLogs.size > 1) {
            Log.d("DEBUG_CHECK", "AdminTrackMap: Drawing polyline")
            // Runs only for two or more logs, since a line needs at least two points.
            val latLngList = trackLogs.map { LatLng(it.latitude, it.longitude) }
            Polyline(
                points = latLngList,
                color = Color.Blue,
                width = 10f
            )
        }
        // Show button markers
        for ((btn, loc) in buttonLocations.value) {
            // Matching is by exact equality between a log's destination and the button label.
            val matchingLogs = trackLogs.filter { it.destination == btn.label }
            val containsButtonPress = matchingLogs.isNotEmpty()
            val buttonMarkerIcon = remember(btn.color, containsButtonPress) {
                createDestinationMarkerIcon(
                    btn.color,
                    containsButtonPress
                )
            }
            val markerState = rememberMarkerState(position = loc)
            // The callback only selects buttons that have a matching log. Returning true marks the
            // click as consumed after the info window is shown explicitly.
            val onClick =
                remember(containsButtonPress, btn) {
                    { marker: Marker ->
                        if (containsButtonPress) {
                            selectedOrderedButtonLabel.value = btn.label
                        }
                        marker.showInfoWindow()
                        true
                    }
                }
            // last() has a value here because containsButtonPress means matchingLogs is non-empty,
            // so the time shown is that of the last matching log in list order.
            val snippet =
                if (containsButtonPress) {
                    "Order Time: ${dateFormat.format(matchingLogs.last().timestamp.toDate())}"
                } else {
                    btn.address
                }
            Marker(
                state = markerState,
                icon = buttonMarkerIcon,
                title = "Button: ${btn.label}",
                snippet = snippet,
                onClick = onClick
            )
            // Draw dashed polylines from each matching log to the selected ordered button
            if (selectedOrderedButtonLabel.value == btn.label && containsButtonPress) {
                // Changing the selected label recomposes this check, which moves the dashed lines
                // to the newly selected button.
                for (log in matchingLogs) {
                    val polylinePoints = listOf(
                        LatLng(log.latitude, log.longitude),
                        loc
                    )
                    Polyline(
                        points = polylinePoints,
                        color = Color.Black,
                        width = 6f,
                        pattern = listOf(Dash(20f), Gap(20f))
                    )
                }
            }
        }
    }
}
