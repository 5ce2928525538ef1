/*
 * Holds one city id, the only value needed to set a city.
 */
package ru.norrador.client.data

data class SetCityRequest(
    val cityId: String
)
