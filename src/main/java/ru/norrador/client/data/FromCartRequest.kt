/*
 * Request that creates an order from cart items for one vendor; the time limit defaults to ninety
 * minutes.
 */
package ru.norrador.client.data

data class FromCartRequest(
    val vendorId: String,
    val cartItems: List<CartItem>,
    val deliveryAddress: String? = null,
    val deliveryAddressDetails: AddressDetails? = null,
    val deliveryName: String?,
    val deliveryPhone: String?,
    val comment: String?,
    val timeLimitMinutes: Int = 90,
)
