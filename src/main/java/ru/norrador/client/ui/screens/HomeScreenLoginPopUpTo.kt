/*
 * Stateless navigation options that logout passes to navigate, so login replaces all earlier
 * screens.
 */
package ru.norrador.client.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object HomeScreenLoginPopUpTo : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        // Clears the whole back stack
        options.popUpTo(0)
    }
}
