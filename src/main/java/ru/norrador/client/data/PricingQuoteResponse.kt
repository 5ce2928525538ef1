/*
 * Delivery quote data: distance, price, a breakdown and a rule; source and duration default to
 * null.
 */
package ru.norrador.client.data

data class PricingQuoteResponse(
    val distanceKm: Double,
    val deliveryPrice: Double,
    val breakdown: PricingQuoteBreakdown,
    val rule: PricingQuoteRule,
    val source: String? = null,
    val durationMin: Int? = null
)
