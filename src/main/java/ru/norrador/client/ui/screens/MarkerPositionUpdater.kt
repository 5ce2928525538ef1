/*
 * Moves the Marker kept in a MapView's tag to the coordinates held in two Compose states, and
 * redraws the map only when that position changes.
 */
package ru.norrador.client.ui.screens

import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

private class MarkerPositionUpdater(
    private val latState: MutableState<Double>,
    private val lngState: MutableState<Double>
) : (MapView) -> Unit {
    override fun invoke(mapView: MapView) {
        val marker = mapView.tag as? Marker
        val position = GeoPoint(latState.value, lngState.value)
        // A missing or non-Marker tag does nothing, and an equal position skips the redraw.
        if (marker != null && marker.position != position) {
            marker.position = position
            mapView.invalidate()
        }
    }
}
