/*
 * Pairs a list of notification items with a Long ts value.
 */
package ru.norrador.client.data

data class NotificationPollResponse(
    val notifications: List<NotificationItem>,
    val ts: Long,
)
