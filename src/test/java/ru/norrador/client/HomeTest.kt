package ru.norrador.client

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norrador.client.data.ClientOrderRequest
import ru.norrador.client.net.Api

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = AppRule()
    private val compose = newCompose()

    @get:Rule
    val rules = appRules(app, compose)

    @Test
    fun homeShowsClientAndOpensItsScreens() {
        compose.waitText("Анна Смирнова")
        compose.waitText("Мало")
        compose.waitText("Баланс · 1500 ₽")

        compose.onNodeWithText("Курьерская служба").performClick()
        compose.onNodeWithText("Приложение автоматически выполняет поиск курьера, который доставит ваш заказ.").assertExists()
        compose.onNodeWithText("OK").performClick()

        runBlocking { Api.service.createClientOrder(ClientOrderRequest(senderAddress = "А", receiverAddress = "Б")) }
        compose.onNodeWithText("Мои заказы").performClick()
        compose.waitText("Ждём цену от диспетчера")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitText("Мои заказы · 1")

        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.waitText("Включить звук уведомлений")
    }

    @Test
    fun zeroBalanceOffersTopUpWithAdvance() {
        app.backend.user(DEMO).balance = 0.0
        compose.activityRule.scenario.recreate()
        compose.waitText("Недостаточно средств")
        compose.onNodeWithText("На балансе 0 ₽. Доступен аванс до 500 ₽ — пополните, чтобы заказывать без ограничений.").assertExists()
    }
}
