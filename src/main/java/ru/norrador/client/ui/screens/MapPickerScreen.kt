/*
 * Shows an osmdroid map whose center is the point being picked, and returns that point to the
 * previous screen. Panning writes the map center into the lat and lng state, and each change
 * restarts a reverse-geocode lookup that fills label and toggles resolving. The bottom bar shows
 * either the looked-up label or the raw coordinates. Confirming stores the point under keys
 * prefixed with slot in the previous back stack entry's saved state, then pops this screen.
 */
package ru.norrador.client.ui.screens

import android.preference.PreferenceManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import ru.norrador.client.data.GeoReverseRequest
import ru.norrador.client.net.Api

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapPickerScreen(nav: NavHostController, slot: String, initialLat: Double?, initialLng: Double?) {
    val ctx = LocalContext.current

    // OSMDroid config
    LaunchedEffect(Unit) {
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx))
        Configuration.getInstance().userAgentValue = "map-client/1.0"
    }

    val defaultLat = 43.5855
    val defaultLng = 39.7231

    // A null initial coordinate falls back to the default, so the map always opens on some point.
    val lat = remember { mutableStateOf(initialLat ?: defaultLat) }
    val lng = remember { mutableStateOf(initialLng ?: defaultLng) }
    // Null means no address is known, either before the first lookup ends or after it fails.
    val label = remember { mutableStateOf<String?>(null) }
    val resolving = remember { mutableStateOf(false) }

    // Reverse-geocode the picked point whenever it moves
    LaunchedEffect(lat.value, lng.value) {
        resolving.value = true
        try {
            // Any failure of the request becomes a null label, so the bottom text falls back to
            // coordinates rather than crashing.
            val r = runCatching { Api.service.geoReverse(GeoReverseRequest(lat.value, lng.value)).label }
            label.value = r.getOrNull()
        } finally {
            resolving.value = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(slot) },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        bottomBar = {
            Surface(tonalElevation = 4.dp) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Text(
                        text = if (resolving.value) {
                            "Определяем адрес…"
                        } else {
                            // Uses the default locale, so 43.5855 and 39.7231 show as "43.58550,
                            // 39.72310", or with decimal commas in some locales.
                            label.value ?: "%.5f, %.5f".format(lat.value, lng.value)
                        }
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Disabled during a lookup, so the label handed back belongs to the current
                    // point. With slot "from" the keys are from_lat, from_lng and from_label, and
                    // the label may be null. With no previous entry nothing is stored, but the
                    // screen still pops.
                    Button(
                        onClick = {
                            // Hand the picked point back to the previous screen
                            nav.previousBackStackEntry?.savedStateHandle?.apply {
                                set("${slot}_lat", lat.value)
                                set("${slot}_lng", lng.value)
                                set("${slot}_label", label.value)
                            }
                            nav.popBackStack()
                        },
                        enabled = !resolving.value,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Готово")
                    }
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The factory builds the MapView once. The update block runs again whenever the lat or
            // lng state it reads changes.
            AndroidView(
                factory = { context ->
                    MapView(context).apply {
                        setTileSource(TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        controller.setZoom(16.0)
                        controller.setCenter(GeoPoint(lat.value, lng.value))
                        // Keep the picked point in sync with the map center
                        addMapListener(object : MapListener {
                            // Every pan copies the new map center into state, which drives both
                            // the lookup and the bottom text.
                            override fun onScroll(event: ScrollEvent?): Boolean {
                                val center = mapCenter
                                lat.value = center.latitude
                                lng.value = center.longitude
                                return true
                            }

                            // Returning false leaves zoom events unconsumed, and zooming does not
                            // update the picked point.
                            override fun onZoom(event: ZoomEvent?): Boolean = false
                        })
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { map ->
                    val center = map.mapCenter
                    if (center.latitude != lat.value || center.longitude != lng.value) {
                        // Recenters only when state and map disagree. After a pan they already
                        // match, so the update block does not move the map.
                        map.controller.setCenter(GeoPoint(lat.value, lng.value))
                    }
                }
            )
        }
    }
}
