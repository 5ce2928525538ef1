package ru.norrador.client.data

/** Итог сверки (settlement): сколько платежей зачтено. */
data class SyncResponse(val settled: Int = 0)
