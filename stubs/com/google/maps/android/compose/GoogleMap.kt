// STAND-IN for Maps Compose (com.google.maps.android:maps-compose is not served here, and the map
// renderer needs Google Play services, which this machine lacks): a plain renderer stand-in with only the
// members and parameters this app passes. GoogleMap composes its content in a column, a Marker shows
// its title as plain text, a Polyline draws nothing; the camera and map settings are only held.
package com.google.maps.android.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PatternItem

enum class MapType { NONE, NORMAL, SATELLITE, TERRAIN, HYBRID }

class MapProperties(val isMyLocationEnabled: Boolean = false, val mapType: MapType = MapType.NORMAL)

class MapUiSettings(val compassEnabled: Boolean = true, val zoomControlsEnabled: Boolean = true)

class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)) {
    var position by mutableStateOf(position)
}

@Composable
fun rememberCameraPositionState(init: CameraPositionState.() -> Unit = {}) = remember { CameraPositionState().apply(init) }

class MarkerState(position: LatLng = LatLng(0.0, 0.0)) {
    var position by mutableStateOf(position)
}

@Composable
fun rememberMarkerState(position: LatLng = LatLng(0.0, 0.0)) = remember { MarkerState(position) }

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    properties: MapProperties = MapProperties(),
    uiSettings: MapUiSettings = MapUiSettings(),
    onMapClick: (LatLng) -> Unit = {},
    content: @Composable () -> Unit = {}
) {
    Column(modifier) { content() }
}

@Composable
fun Marker(
    state: MarkerState = rememberMarkerState(),
    icon: BitmapDescriptor? = null,
    title: String? = null,
    snippet: String? = null,
    onClick: (Marker) -> Boolean = { false }
) {
    Text(title.orEmpty())
}

@Composable
fun Polyline(points: List<LatLng>, color: Color = Color.Black, pattern: List<PatternItem>? = null, width: Float = 10f) {
}
