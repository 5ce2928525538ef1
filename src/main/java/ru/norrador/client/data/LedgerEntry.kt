/*
 * Holds one ledger record; every field has a default, so it builds with no arguments and status
 * starts as "done".
 */
package ru.norrador.client.data

data class LedgerEntry(
    val id: String? = null,
    val kind: String = "",
    val amount: Double = 0.0,
    val balanceAfter: Double? = null,
    val orderId: String? = null,
    val ref: String? = null,
    val comment: String? = null,
    val status: String = "done",
    val createdAt: String? = null,
)
