package ru.norrador.client.data

/**
 * A vendor as the list shows it.
 */
data class Vendor(
    val id: String,
    val name: String,
    val address: String,
)
