/*
 * Query text for suggestions, five results by default, with an optional city.
 */
package ru.norrador.client.data

data class GeoSuggestRequest(val q: String, val limit: Int = 5, val cityId: String? = null)
