/*
 * Starts the app signed out, waits for 'Войти' and prints every text on that first screen; it
 * asserts nothing beyond the wait.
 */
package ru.norrador.client

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity under Robolectric against the stand-in backend; prints the first
 * screen's texts. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = AppRule(signedIn = null)
    private val compose = newCompose()

    @get:Rule
    val rules = appRules(app, compose)

    @Test
    fun start() {
        compose.waitText("Войти")
        println("=== MainActivity ===\n" + compose.screenTexts().joinToString("\n"))
    }
}
