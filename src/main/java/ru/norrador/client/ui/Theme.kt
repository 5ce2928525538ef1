/*
 * Chooses between a light and a dark Material color scheme based on the stored theme setting.
 * ClientTheme reads a private version counter, and bumpTheme increments it. Calling bumpTheme
 * after the setting changes makes ClientTheme run again and re-read the setting.
 */
package ru.norrador.client.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

import ru.norrador.client.data.SettingsStorage

private val LightScheme = lightColorScheme(
    primary = Color(0xFFDC2626),
    onPrimary = Color.White,
    secondary = Color(0xFF16A34A),
    background = Color(0xFFF3F4F6),
    surface = Color.White
)

private val DarkScheme = darkColorScheme(
    primary = Color(0xFFFF2D95),
    onPrimary = Color.White,
    secondary = Color(0xFF00E5FF),
    onSecondary = Color(0xFF04030A),
    background = Color(0xFF04030A),
    onBackground = Color(0xFFE9ECF3),
    surface = Color(0xFF0C0A1C),
    onSurface = Color(0xFFE9ECF3),
    error = Color(0xFFFF2D95)
)

// Reading this state in ClientTheme makes the theme recompose after bumpTheme().
private val themeVersion = mutableStateOf(0)

/**
 * Call this after changing the stored theme so that ClientTheme re-reads it. Without the call, the
 * scheme shown stays the one chosen at the last composition.
 */
fun bumpTheme() { themeVersion.value++ }

@Composable
fun ClientTheme(content: @Composable () -> Unit) {
    // The value itself is unused; the read is only here to tie this composable to the counter.
    themeVersion.value
    // Any value other than exactly "light" selects the dark scheme.
    val isNeon = SettingsStorage.theme != "light"
    MaterialTheme(
        colorScheme = if (isNeon) DarkScheme else LightScheme,
        content = content
    )
}
