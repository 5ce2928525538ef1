/*
 * Immutable product entry; data class equality compares all four fields.
 */
package ru.norrador.client.data

data class CartItem(
    val productId: String,
    val name: String,
    val price: Double,
    val qty: Int
)
