package ru.norrador.client.ui.screens

import androidx.navigation.NavHostController

/**
 * Click handler that opens the place-order route on top of home.
 */
internal class HomeScreenNavigatePlaceOrder(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("place-order")
    }
}
