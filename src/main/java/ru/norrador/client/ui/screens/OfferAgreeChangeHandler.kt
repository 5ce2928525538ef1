package ru.norrador.client.ui.screens

/**
 * Copies each new agreement value into offerAgree; composables reading it then recompose.
 */
internal class OfferAgreeChangeHandler(private val offerAgree: androidx.compose.runtime.MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(agreed: Boolean) {
        offerAgree.value = agreed
    }
}
