/*
 * Holds an order's id, with an optional short number and status.
 */
package ru.norrador.client.data

data class ClientOrderResponse(
    val id: String,
    val shortNo: Long? = null,
    val status: String? = null,
)
