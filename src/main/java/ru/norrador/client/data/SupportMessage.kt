/*
 * Holds one support chat message, where only id, text and fromRole have no default.
 */
package ru.norrador.client.data

data class SupportMessage(
    val id: Long,
    val text: String,
    val topic: String? = null,
    val fromRole: String,
    val fromName: String? = null,
    val isRead: Boolean = false,
    val createdAt: String? = null,
)
