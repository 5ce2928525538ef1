package ru.norrador.client.data

/** Ответ сервера: id платежа, ссылка на оплату, QR. */
data class TopupResponse(
    val paymentId: Long = 0,
    val payUrl: String = "",
    val qr: String? = null,
)
