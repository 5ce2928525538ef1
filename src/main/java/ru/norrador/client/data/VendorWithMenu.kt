package ru.norrador.client.data

/**
 * A vendor with its products, for the menu screen.
 */
data class VendorWithMenu(
    val id: String,
    val name: String,
    val address: String,
    val products: List<Product>,
)
