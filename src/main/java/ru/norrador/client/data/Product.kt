/*
 * Describes a product for sale; when not given, it is available, has zero stock and no vendor.
 */
package ru.norrador.client.data

data class Product(
    val id: String,
    val vendorId: String? = null,
    val name: String,
    val description: String? = null,
    val price: Double,
    val photoUrl: String? = null,
    val category: String? = null,
    val isAvailable: Boolean = true,
    val stock: Int = 0
)
