/*
 * Home screen top bar actions: a settings icon button and a logout text button, each wired to a
 * handler built from the same NavHostController.
 */
package ru.norrador.client.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun RowScope.HomeScreenTopBarActions(nav: NavHostController) {
    IconButton(onClick = HomeScreenNavigateSettings(nav)) {
        // The second argument is the icon's content description, read by accessibility services.
        Icon(Icons.Default.Settings, "Настройки")
    }
    TextButton(onClick = HomeScreenLogout(nav)) {
        Text("Выйти")
    }
}
