/*
 * Carries sender and receiver coordinates and an optional city for a quote.
 */
package ru.norrador.client.data

data class PricingQuoteRequest(
    val senderLat: Double,
    val senderLng: Double,
    val receiverLat: Double,
    val receiverLng: Double,
    val cityId: String? = null,
)
