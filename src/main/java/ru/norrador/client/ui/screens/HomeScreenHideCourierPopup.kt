/*
 * Click handler that hides the courier popup by clearing its shared Compose state flag.
 */
package ru.norrador.client.ui.screens

import androidx.compose.runtime.MutableState

internal class HomeScreenHideCourierPopup(
    private val showCourierServicePopup: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCourierServicePopup.value = false
    }
}
