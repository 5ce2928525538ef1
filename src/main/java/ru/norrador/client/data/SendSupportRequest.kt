/*
 * Support message with required text and an optional topic that defaults to null.
 */
package ru.norrador.client.data

data class SendSupportRequest(
    val text: String,
    val topic: String? = null
)
