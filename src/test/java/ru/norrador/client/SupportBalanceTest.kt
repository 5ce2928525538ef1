/*
 * Covers the support chat and topping up the balance from the home-screen tiles. open waits for
 * the home screen, taps a tile by substring and waits for a text on the new screen. The chat test
 * seeds a support reply on app.backend; the top-up test follows a payment from the browser intent
 * it starts until app.backend marks it paid.
 */
package ru.norrador.client

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportBalanceTest {
    private val app = AppRule()
    private val compose = newCompose()

    @get:Rule
    val rules = appRules(app, compose)

    private fun open(tile: String, waitFor: String) {
        compose.waitText("Баланс · ")
        compose.onNodeWithText(tile, substring = true).performClick()
        compose.waitText(waitFor)
    }

    @Test
    fun supportMessagesAreSentAndEmptyOnesAreNot() {
        app.backend.replyAsSupport(DEMO, "Здравствуйте! Чем помочь?")
        open("Чат с поддержкой", "Здравствуйте! Чем помочь?")
        // Clicked while the field is still empty; the single 'Вы' counted at the end shows that
        // this click sent nothing.
        compose.onNodeWithText("Отправить").performClick()
        compose.onNodeWithText("Сообщение").performTextInput("Где мой курьер?")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitText("Вы")
        compose.onNodeWithText("Где мой курьер?").assertExists()
        compose.onNodeWithText("Поддержка").assertExists()
        compose.onAllNodesWithText("Вы").assertCountEquals(1)
    }

    @Test
    fun topUpIsCreditedOnlyOncePaid() {
        open("Баланс · 1500 ₽", "На балансе 1500 ₽")
        compose.onNodeWithText("Сумма, ₽").performTextInput("500")
        compose.onNodeWithText("Пополнить").performClick()
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // Top-up leaves the app for a payment page, so the wait is on a started activity rather
        // than on screen text.
        compose.waitFor { started.peekNextStartedActivity() != null }
        val payment = app.backend.payments(DEMO).single()
        val view = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The VIEW intent points at the backend's pay path for the one payment just recorded.
        assertEquals(app.backend.url + "pay/" + payment.id, view.dataString)

        compose.activity.onBackPressedDispatcher.onBackPressed()
        open("Баланс · 1500 ₽", "На балансе 1500 ₽")
        // Before markPaid the balance stays at 1500 and no credited-payments line shows.
        assertFalse(compose.screenTexts().any { it.startsWith("Зачислено") })

        app.backend.markPaid(payment.id)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        open("Баланс · ", "Зачислено платежей: 1")
        // 1500 + 500 = 2000 once the payment counts as paid.
        compose.waitText("На балансе 2000 ₽")
        compose.waitText("Пополнение")
        compose.onNodeWithText("+500 ₽").assertExists()
    }
}
