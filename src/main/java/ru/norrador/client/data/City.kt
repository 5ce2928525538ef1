/*
 * Immutable city record; center coordinates and timezone default to null, isActive to true.
 */
package ru.norrador.client.data

data class City(
    val id: String,
    val slug: String,
    val name: String,
    val viewbox: String,
    val centerLat: Double? = null,
    val centerLng: Double? = null,
    val timezone: String? = null,
    val isActive: Boolean = true
)
