/*
 * Click handler that pushes the orders route with no options, leaving the current screen beneath
 * it.
 */
package ru.norrador.client.ui.screens

import androidx.navigation.NavHostController
import ru.norrador.client.ui.Routes

internal class HomeScreenNavigateOrders(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.Orders)
    }
}
