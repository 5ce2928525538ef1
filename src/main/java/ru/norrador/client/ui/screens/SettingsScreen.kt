/*
 * Shows a settings screen whose switches copy their starting values from SettingsStorage into
 * local Compose state. Each toggle updates the local state, so the switch redraws at once, and
 * then writes the same value back to SettingsStorage. Two switches control notification sound and
 * vibration. The theme section shows one switch per option and behaves like a radio group.
 * Choosing a theme also calls bumpTheme, and the top bar's back button pops the navigation back
 * stack.
 */
package ru.norrador.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.norrador.client.data.SettingsStorage
import ru.norrador.client.ui.bumpTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(nav: NavHostController) {
    // These values are read from storage only on first composition, so changes made to
    // SettingsStorage elsewhere do not show while this screen stays composed.
    val sound = remember { mutableStateOf(SettingsStorage.soundEnabled) }
    val vibrate = remember { mutableStateOf(SettingsStorage.vibrateEnabled) }
    val theme = remember { mutableStateOf(SettingsStorage.theme) }
    Scaffold(topBar = { TopAppBar(title = { Text("Настройки") }, navigationIcon = { TextButton(onClick = { nav.popBackStack() }) { Text("Назад") } }) }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Уведомления", style = MaterialTheme.typography.titleMedium)
            ListItem(headlineContent = { Text("Звук") }, supportingContent = { Text("Включить звук уведомлений") }, trailingContent = {
                val onSoundChange = remember(sound) {
                    { newValue: Boolean ->
                        sound.value = newValue
                        // The local state is set first so the switch redraws, then the new value
                        // is written to storage.
                        SettingsStorage.soundEnabled = newValue
                    }
                }
                Switch(checked = sound.value, onCheckedChange = onSoundChange)
            })
            ListItem(headlineContent = { Text("Вибрация") }, supportingContent = { Text("Включить вибрацию уведомлений") }, trailingContent = {
                val onVibrateChange = remember(vibrate) {
                    { newValue: Boolean ->
                        vibrate.value = newValue
                        SettingsStorage.vibrateEnabled = newValue
                    }
                }
                Switch(checked = vibrate.value, onCheckedChange = onVibrateChange)
            })

            Spacer(Modifier.height(16.dp))
            Text("Тема", style = MaterialTheme.typography.titleMedium)
            // Each pair is a stored value and its shown label, and a row is checked only when
            // theme.value equals its value; for example, "neon" checks the second row and unchecks
            // the first.
            listOf("light" to "Светлая", "neon" to "Неон").forEach { (value, label) ->
                ListItem(
                    headlineContent = { Text(label) },
                    modifier = Modifier.padding(vertical = 0.dp),
                    leadingContent = {
                        val onThemeChange = remember(theme) {
                            { newValue: Boolean ->
                                theme.value = value
                                // The switch's Boolean is ignored, so turning a checked switch off
                                // reselects its own value and it stays on.
                                SettingsStorage.theme = value
                                // This runs after the storage write, so the new theme value is
                                // already stored when bumpTheme is called.
                                bumpTheme()
                            }
                        }
                        Switch(checked = theme.value == value, onCheckedChange = onThemeChange)
                    }
                )
            }
        }
    }
}
