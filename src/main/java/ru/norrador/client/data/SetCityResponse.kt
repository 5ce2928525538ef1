/*
 * Outcome of setting a city: an ok flag and the city, null when omitted.
 */
package ru.norrador.client.data

data class SetCityResponse(
    val ok: Boolean,
    val city: City? = null
)
