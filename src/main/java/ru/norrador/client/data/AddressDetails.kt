package ru.norrador.client.data

/**
 * A structured address: every part is optional; lat/lng/label come from a picked suggestion.
 */
data class AddressDetails(
    val street: String? = null,
    val apartment: String? = null,
    val entrance: String? = null,
    val floor: String? = null,
    val intercom: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val label: String? = null,
)
