/*
 * Immutable order payload where every field has a default, so any subset can be passed by name.
 */
package ru.norrador.client.data

/**
 * Structured and plain addresses are nullable independently; cargoType defaults to parcel,
 * timeLimitMinutes to 60.
 */
data class ClientOrderRequest(
    val senderAddressDetails: AddressDetails? = null,
    val receiverAddressDetails: AddressDetails? = null,
    val senderAddress: String? = null,
    val receiverAddress: String? = null,
    val senderName: String? = null,
    val senderPhone: String? = null,
    val senderPhoneExt: String? = null,
    val receiverName: String? = null,
    val receiverPhone: String? = null,
    val receiverPhoneExt: String? = null,
    val cargoType: String = "parcel",
    val comment: String? = null,
    val paymentToCourier: Double? = null,
    val timeLimitMinutes: Int = 60,
    val establishmentName: String? = null
)
