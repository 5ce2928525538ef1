/*
 * Click handler that dismisses the low-balance prompt by clearing its shared state flag.
 */
package ru.norrador.client.ui.screens

import androidx.compose.runtime.MutableState

internal class HomeScreenHideLowBalance(private val showLowBalance: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLowBalance.value = false
    }
}
