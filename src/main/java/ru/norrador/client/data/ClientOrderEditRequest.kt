/*
 * Receiver name and phone fields for an edit, each null unless set.
 */
package ru.norrador.client.data

data class ClientOrderEditRequest(
    val receiverName: String? = null,
    val receiverPhone: String? = null,
    val receiverPhoneExt: String? = null
)
