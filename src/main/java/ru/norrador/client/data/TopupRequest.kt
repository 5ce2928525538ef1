package ru.norrador.client.data

// === Пополнение баланса ===

data class TopupRequest(val amount: Int)
