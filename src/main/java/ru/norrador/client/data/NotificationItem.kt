/*
 * Holds one notification record: id, type and title are required, and the other fields default to
 * null.
 */
package ru.norrador.client.data

data class NotificationItem(
    val id: Long,
    val type: String,
    val title: String,
    val body: String? = null,
    val orderId: String? = null,
    val sound: String? = null,
    val createdAt: String? = null,
)
