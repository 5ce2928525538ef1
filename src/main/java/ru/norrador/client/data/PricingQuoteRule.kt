/*
 * Identifies a pricing rule by id and name, tied to one city id.
 */
package ru.norrador.client.data

data class PricingQuoteRule(
    val id: String,
    val name: String,
    val cityId: String
)
