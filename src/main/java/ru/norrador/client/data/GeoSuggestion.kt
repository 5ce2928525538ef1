/*
 * Holds one place suggestion: a display label, coordinates and an optional type.
 */
package ru.norrador.client.data

data class GeoSuggestion(
    val label: String,
    val lat: Double,
    val lng: Double,
    val type: String? = null,
)
