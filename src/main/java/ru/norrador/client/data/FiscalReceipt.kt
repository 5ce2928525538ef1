/*
 * Describes a fiscal receipt; missing text fields default to empty and amount to zero.
 */
package ru.norrador.client.data

data class FiscalReceipt(
    val id: String? = null,
    val kind: String = "",
    val amount: Double = 0.0,
    val status: String = "",
    val providerRef: String? = null,
    val createdAt: String? = null,
)
