/*
 * Click handler that clears the shared low-balance flag to close that prompt, then navigates to
 * the balance route.
 */
package ru.norrador.client.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import ru.norrador.client.ui.Routes

internal class HomeScreenBalanceFromLowBalance(
    private val nav: NavHostController,
    private val showLowBalance: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLowBalance.value = false
        nav.navigate(Routes.Balance)
    }
}
