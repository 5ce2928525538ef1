/*
 * Logout handler that clears the stored token first, then opens login with HomeScreenLoginPopUpTo
 * removing earlier back stack entries.
 */
package ru.norrador.client.ui.screens

import androidx.navigation.NavHostController
import ru.norrador.client.data.Storage
import ru.norrador.client.ui.Routes

internal class HomeScreenLogout(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        Storage.token = null
        nav.navigate(Routes.Login, HomeScreenLoginPopUpTo)
    }
}
