package ru.norrador.client.data

/** Детали тарифа: base + included km, цена/км, минимум, сурж и пр. */
data class PricingQuoteBreakdown(
    val basePrice: Double,
    val baseIncludedKm: Double,
    val pricePerKm: Double,
    val minPrice: Double,
    val surgeMultiplier: Double,
    val extraKm: Double,
    val extraCost: Double,
    val raw: Double,
    val withSurge: Double,
    val beforeSurcharge: Double = 0.0,
    val surchargeAmount: Double = 0.0,
    val surchargeActive: Boolean = false,
    val surchargeApplied: Double = 0.0,
)
