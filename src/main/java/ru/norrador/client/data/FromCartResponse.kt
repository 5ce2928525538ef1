/*
 * Reply after an order is created from a cart, with totals.
 */
package ru.norrador.client.data

data class FromCartResponse(val id: String, val shortNo: Long, val cartTotal: Double, val paymentToCourier: Double)
