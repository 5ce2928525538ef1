package ru.norrador.client

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norrador.client.data.CredentialsStorage
import ru.norrador.client.data.Storage

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = AppRule(signedIn = null)
    private val compose = newCompose()

    @get:Rule
    val rules = appRules(app, compose)

    private fun signIn(email: String, password: String) {
        compose.typeCredentials(email, password)
        compose.onNodeWithText("Войти").performClick()
    }

    @Test
    fun loginOpensHomeAndSavesCredentials() {
        signIn(DEMO, "demo123")
        compose.waitText("Анна Смирнова")
        assertEquals(DEMO, CredentialsStorage.getSavedEmail())
        assertEquals("Анна Смирнова", Storage.userName)
        // The profile's city is stored without asking.
        assertEquals("sochi", Storage.citySlug)
    }

    @Test
    fun emptyFieldsAndWrongPasswordStayOnLogin() {
        compose.onNodeWithText("Войти").performClick()
        compose.onNodeWithText("Введите email и пароль").assertExists()
        signIn(DEMO, "wrong")
        compose.waitText("Неверный email или пароль")
        compose.onNodeWithText("Войти").assertExists()
        assertNull(Storage.token)
    }

    @Test
    fun registrationWaitsForApproval() {
        compose.onNodeWithText("Регистрация").performClick()
        compose.onNodeWithText("Имя").performTextInput("Пётр Новиков")
        compose.typeCredentials("petr@norrador.ru", "secret1")
        compose.onNodeWithText("Зарегистрироваться").performClick()
        compose.waitText("Заявка отправлена")
        compose.onNodeWithText("Войти").performClick()
        compose.waitText("Аккаунт ещё не подтверждён")

        app.backend.approve("petr@norrador.ru")
        compose.onNodeWithText("Войти").performClick()
        compose.waitText("Выберите город")
    }

    @Test
    fun logoutLeavesNoWayBack() {
        signIn(DEMO, "demo123")
        compose.waitText("Анна Смирнова")
        compose.onNodeWithText("Выйти").performClick()
        compose.waitText("Войти")
        assertNull(Storage.token)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(compose.activity.isFinishing)
    }
}
