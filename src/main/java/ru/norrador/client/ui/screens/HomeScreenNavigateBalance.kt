/*
 * Click handler that pushes the balance route with no options, leaving the current screen beneath
 * it.
 */
package ru.norrador.client.ui.screens

import androidx.navigation.NavHostController
import ru.norrador.client.ui.Routes

internal class HomeScreenNavigateBalance(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.Balance)
    }
}
