package ru.norrador.client.data

// === Settlement (сверка) ===

data class SyncResponse(val settled: Int = 0)
