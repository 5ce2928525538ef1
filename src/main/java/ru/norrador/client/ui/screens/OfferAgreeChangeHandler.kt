/*
 * Function object that copies each agreement value it receives into the shared offer-agreement
 * Compose state.
 */
package ru.norrador.client.ui.screens

import androidx.compose.runtime.MutableState

internal class OfferAgreeChangeHandler(private val offerAgree: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(agreed: Boolean) {
        offerAgree.value = agreed
    }
}
