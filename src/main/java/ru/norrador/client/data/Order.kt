/*
 * Holds one order as an immutable value that groups the sender and receiver addresses, cargo type,
 * payment to the courier, status and courier contact. Every nullable field defaults to null.
 */
package ru.norrador.client.data

/**
 * Timestamps are kept as plain strings and are not parsed here.
 */
data class Order(
    val id: String,
    val shortNo: Long? = null,
    val establishmentName: String,
    val senderAddress: String,
    val senderAddressDetails: AddressDetails? = null,
    val receiverName: String? = null,
    val receiverPhone: String? = null,
    val receiverAddress: String,
    val receiverAddressDetails: AddressDetails? = null,
    val cargoType: String,
    val paymentToCourier: Double,
    val status: String,
    val courierId: String? = null,
    val courierName: String? = null,
    val courierPhone: String? = null,
    val createdAt: String,
    val assignedAt: String? = null,
    val expiresAt: String? = null,
)
