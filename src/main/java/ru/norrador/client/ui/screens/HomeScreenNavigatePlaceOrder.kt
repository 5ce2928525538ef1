/*
 * Click handler that pushes the order placement route, leaving the current screen beneath it on
 * the stack.
 */
package ru.norrador.client.ui.screens

import androidx.navigation.NavHostController
import ru.norrador.client.ui.Routes

internal class HomeScreenNavigatePlaceOrder(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.PlaceOrder)
    }
}
