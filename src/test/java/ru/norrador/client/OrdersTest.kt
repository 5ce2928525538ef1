/*
 * Checks the orders screen against orders created through Api.service and then moved along on
 * app.backend: cancelling with and without a fee, accepting or declining a dispatcher's price,
 * editing the receiver's contact, and receipts and a call button. order returns the new id so a
 * test can act on that order on the backend, and openOrders taps the home tile and waits for a
 * given text. Assertions cover both screen texts and the backend's stored orders and balance.
 */
package ru.norrador.client

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.norrador.client.data.ClientOrderRequest
import ru.norrador.client.net.Api

@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    private val app = AppRule()
    private val compose = newCompose()

    @get:Rule
    val rules = appRules(app, compose)

    /**
     * With price null no paymentToCourier is sent, and the test sets the price later with
     * setDispatcherPrice.
     */
    private fun order(establishment: String, price: Double? = 300.0, phone: String = "+79180000000"): String = runBlocking {
        Api.service.createClientOrder(ClientOrderRequest(senderAddress = "Курортный проспект, 5", receiverAddress = "улица Роз, 37",
            receiverName = "Пётр", receiverPhone = phone, paymentToCourier = price, establishmentName = establishment)).id
    }

    private fun openOrders(waitFor: String) {
        compose.waitText("Мои заказы · ")
        compose.onNodeWithText("Мои заказы", substring = true).performClick()
        compose.waitText(waitFor)
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun cancelIsFreeUntilTheCourierHeldItOverTwoMinutes() {
        order("Бесплатно")
        val late = order("Со штрафом")
        // Assigned 300 seconds ago, which is past the two-minute mark named in the dialog, so only
        // this order's cancel carries the 100 ₽ fee.
        app.backend.assignCourier(late, at = Instant.now().minusSeconds(300))
        openOrders("Со штрафом")
        click("Отменить")
        compose.onNodeWithText("Отмена бесплатна.").assertExists()
        click("Да, отменить")
        compose.waitText("Отменён")
        click("Отменить (−100 ₽)")
        compose.onNodeWithText("Курьер уже принял заказ более 2 минут назад — будет списан штраф 100 ₽.").assertExists()
        click("Да, отменить")
        compose.waitFor { app.backend.orders(DEMO).all { it.status == "cancelled" } }
        // 1400 is the 1500 ₽ balance shown in the top-up test less one 100 ₽ fee, so the free
        // cancel charged nothing.
        assertEquals(1400.0, app.backend.user(DEMO).balance, 0.0)
    }

    @Test
    fun dispatcherPriceIsConfirmedOrDeclined() {
        val confirmed = order("Подтвердим", price = null)
        val declined = order("Отклоним", price = null)
        app.backend.setDispatcherPrice(confirmed, 350.0)
        openOrders("Принять 350 ₽")
        click("Принять 350 ₽")
        compose.waitText("Доставка: 350 ₽")
        app.backend.setDispatcherPrice(declined, 420.0)
        // Going back to home makes openOrders reload the list, which picks up the 420 ₽ price set
        // meanwhile.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        openOrders("Принять 420 ₽")
        click("Отклонить")
        compose.waitText("Отменён")
        // In creation order, the accepted order is new and the declined one is cancelled.
        assertEquals(listOf("new", "cancelled"), app.backend.orders(DEMO).map { it.status })
    }

    @Test
    fun contactEditShowsOnTheCardAndARefusalUnderIt() {
        val id = order("Правка")
        openOrders("Пётр · +79180000000")
        click("✏ Изменить")
        compose.onNodeWithText("Имя получателя").performTextReplacement("Мария")
        compose.onNodeWithText("Телефон получателя").performTextReplacement("9001112233")
        click("Сохранить")
        compose.waitText("Мария · +79001112233")

        click("✏ Изменить")
        // The edit dialog is already open when the courier is assigned and the order advanced, so
        // the save meets a refusal from the backend.
        app.backend.assignCourier(id)
        app.backend.advance(id)
        click("Сохранить")
        compose.waitText("Контакт уже нельзя изменить")
    }

    @Test
    fun contactEditKeepsANumberWrittenFromEight() {
        order("Восьмёрка", phone = "89181234567")
        openOrders("Пётр · 89181234567")
        click("✏ Изменить")
        click("Сохранить")
        // Saved without changes, a number typed with a leading 8 comes back with +7 in its place.
        compose.waitText("Пётр · +79181234567")
    }

    @Test
    fun deliveredOrderShowsReceiptsAndTheCourierCanBeCalled() {
        app.backend.deliver(order("Доставлено"))
        // The in-transit order's courier is the one whose number the call button must dial.
        app.backend.assignCourier(order("В пути", price = 250.0), courierId = "k2")
        openOrders("Показать чеки")
        click("Показать чеки")
        compose.waitText("Чек · 300 ₽ · ✓ проведён")

        click("📞 Связаться с курьером")
        val dial = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in and places no
        // call.
        assertEquals("tel:+79885550102", dial.data.toString())
    }
}
