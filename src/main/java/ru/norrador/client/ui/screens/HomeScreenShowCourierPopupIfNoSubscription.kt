/*
 * Click handler that opens the courier service popup unless the loaded profile reports a courier
 * subscription.
 */
package ru.norrador.client.ui.screens

import androidx.compose.runtime.MutableState
import ru.norrador.client.data.Me

internal class HomeScreenShowCourierPopupIfNoSubscription(
    private val meState: MutableState<Me?>,
    private val showCourierServicePopup: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A null Me or a false flag both fail the != true test, so either shows the popup.
        if (meState.value?.hasCourierSubscription != true) {
            showCourierServicePopup.value = true
        }
    }
}
