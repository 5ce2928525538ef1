/*
 * Keeps the navigation route patterns as constants and builds concrete routes from them. The
 * helpers fill in the vendor id, or the map slot and any coordinates that are present.
 */
package ru.norrador.client.ui

/**
 * Единое место с именами маршрутов.
 */
object Routes {
    const val Login = "login"
    const val CityPicker = "city-picker"
    const val Home = "home"
    const val Menu = "menu/{vendorId}"
    const val Cart = "cart"
    const val PlaceOrder = "place-order"
    const val Orders = "orders"
    const val Support = "support"
    const val Settings = "settings"
    const val Vendors = "vendors"
    const val Balance = "balance"
    const val MapPicker = "map-picker/{slot}?lat={lat}&lng={lng}"

    fun menu(vendorId: String) = "menu/$vendorId"

    /**
     * Only non-null coordinates are added, so slot "home" with lat 55.7 and lng null gives
     * "map-picker/home?lat=55.7". When both are null the "?" is left out entirely.
     */
    fun mapPicker(slot: String, lat: Double?, lng: Double?): String {
        val parts = mutableListOf<String>()
        if (lat != null) parts += "lat=$lat"
        if (lng != null) parts += "lng=$lng"
        val query = parts.joinToString("&")
        return if (query.isEmpty()) "map-picker/$slot" else "map-picker/$slot?$query"
    }
}
