/*
 * Fills the "from" address with the device's newest cached fix: it checks permission, reads
 * last-known locations, reverse-geocodes them through the API and reports progress or errors
 * through the caller's shared Compose states.
 */
package ru.norrador.client.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import ru.norrador.client.data.GeoReverseRequest
import ru.norrador.client.data.PricingQuoteResponse
import ru.norrador.client.net.Api
import ru.norrador.client.ui.components.AddressFormState

/**
 * Подставить геолокацию в адрес «откуда».
 * Puts the device's last known location and its address into "from", and clears the quote so a
 * new one is fetched.
 */
internal suspend fun askLocation(
    ctx: Context,
    locating: MutableState<Boolean>,
    locStatus: MutableState<String?>,
    fromAddr: MutableState<AddressFormState>,
    quote: MutableState<PricingQuoteResponse?>,
    quoteErr: MutableState<String?>,
) {
    // Either fine or coarse permission is enough; without one the function returns before the
    // locating flag is set.
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) {
        locStatus.value = "Нет разрешения на геолокацию"
        return
    }
    locating.value = true
    locStatus.value = "Определяем местоположение…"
    try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only cached fixes are read and no new fix is requested; providers with no fix are
        // dropped, and the latest timestamp wins.
        val loc = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        if (loc == null) {
            locStatus.value = "Местоположение недоступно"
            return
        }
        // A network or parsing failure here goes to the catch, which leaves the address and quote
        // unchanged.
        val label = Api.service.geoReverse(GeoReverseRequest(loc.latitude, loc.longitude)).label
        fromAddr.value = fromAddr.value.copy(street = label, lat = loc.latitude, lng = loc.longitude, label = label)
        quote.value = null
        quoteErr.value = null
        locStatus.value = null
    } catch (e: Exception) {
        locStatus.value = "Не удалось определить адрес: ${e.message}"
    } finally {
        // Runs on every exit after the permission check, including the early return when no fix
        // exists.
        locating.value = false
    }
}
