/*
 * Coordinates sent to look up an address, latitude before longitude.
 */
package ru.norrador.client.data

data class GeoReverseRequest(val lat: Double, val lng: Double)
