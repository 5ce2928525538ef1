package ru.norrador.client.data

/** Пополнение баланса на amount ₽. */
data class TopupRequest(val amount: Int)
