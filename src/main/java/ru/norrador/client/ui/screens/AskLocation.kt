package ru.norrador.client.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.norrador.client.data.PricingQuoteResponse
import ru.norrador.client.ui.components.AddressFormState

/**
 * Подставить геолокацию в адрес «откуда».
 */
private suspend fun askLocation(
    ctx: Context,
    locating: MutableState<Boolean>,
    locStatus: MutableState<String?>,
    fromAddr: MutableState<AddressFormState>,
    quote: MutableState<PricingQuoteResponse?>,
    quoteErr: MutableState<String?>,
) {
    // Every state holder passes through unchanged and in the same order, so pullLocation alone
    // decides which of them change.
    pullLocation(ctx, locating, locStatus, fromAddr, quote, quoteErr)
}
