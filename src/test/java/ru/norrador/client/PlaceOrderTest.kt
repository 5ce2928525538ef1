/*
 * Walks the new-order form from the home screen: address search, the map picker and device
 * location filling an address, the delivery quote, the sender-phone check and the balance check.
 * pick types into a field, waits for a suggestion and taps it. fillSenderAndOffer sets the phone
 * and the offer checkbox, and submitQuoted joins these with two suggested addresses, confirming
 * once the form shows a ' · доставка ' price line. Addresses typed without picking a suggestion
 * lead to the dispatcher-price button instead. Results are checked on screen and in app.backend's
 * orders.
 */
package ru.norrador.client

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaceOrderTest {
    private val app = AppRule()
    private val compose = newCompose()

    @get:Rule
    val rules = appRules(app, compose)

    private fun openForm() {
        compose.waitText("Баланс · ")
        compose.onNodeWithText("Оформить доставку").performClick()
        compose.waitText("Новый заказ")
    }

    private fun pick(field: String, typed: String, suggestion: String) {
        compose.onNodeWithText(field).performTextInput(typed)
        compose.waitText(suggestion)
        // Several nodes may carry the suggestion text, so the first is clicked instead of
        // requiring exactly one.
        compose.onAllNodesWithText(suggestion)[0].performClick()
    }

    private fun fillSenderAndOffer(phone: String = "9181112233") {
        compose.onNodeWithText("Телефон отправителя").performTextInput(phone)
        // Scrolled into view before the click, since the offer row sits further down the form.
        compose.onNodeWithText("Принимаю условия").performScrollTo().performClick()
    }

    /** Two Сочи addresses, the sender and the offer: submits once the quote is in. */
    private fun submitQuoted() {
        pick("Адрес отправителя", "Курортный 5", "Курортный проспект, 5")
        pick("Адрес получателя", "Донская 2", "улица Донская, 28")
        fillSenderAndOffer()
        // Confirms only after the quote line shows, so the order goes out with a quoted price.
        compose.waitText("· доставка ")
        compose.onNodeWithText("Подтвердить заказ").performScrollTo().performClick()
    }

    @Test
    fun pickedAddressesGetAQuoteAndTheOrderKeepsIt() {
        openForm()
        // A whole-word query is answered by the bundled base: it knows house 5, not 50 by prefix.
        compose.onNodeWithText("Адрес отправителя").performTextInput("Курортный 5")
        compose.waitText("Курортный проспект, 5")
        compose.onAllNodesWithText("Курортный проспект, 50").assertCountEquals(0)
        compose.onNodeWithText("Курортный проспект, 5").performClick()
        // A partly typed word finds nothing locally and goes to the server.
        pick("Адрес получателя", "Донская 2", "улица Донская, 28")
        fillSenderAndOffer()
        compose.waitText("· доставка ")
        // From a line such as '… · доставка 250 ₽' this keeps what lies between 'доставка ' and '
        // ₽', giving '250', and looks for the same price on the order card.
        val price = compose.screenTexts().first { it.contains("· доставка ") }.substringAfter("доставка ").substringBefore(" ₽")
        compose.onNodeWithText("Подтвердить заказ").performScrollTo().performClick()
        compose.waitText("Мои заказы")
        compose.waitText("Доставка: $price ₽")
        val order = app.backend.orders(DEMO).single()
        // The receiver's latitude comes from the picked suggestion, so the coordinates travel with
        // the created order.
        assertEquals(43.6088, order.receiverAddressDetails?.lat)
        assertEquals("new", order.status)
    }

    @Test
    fun mapPickerFillsTheAddress() {
        openForm()
        // Opens the picker from the second 'На карте' button; after 'Готово' the form must show
        // the address the picker displayed.
        compose.onAllNodesWithText("На карте")[1].performClick()
        compose.waitText("Готово")
        compose.waitText("улица Навагинская, 9")
        compose.onNodeWithText("Готово").performClick()
        compose.waitText("Новый заказ")
        compose.onNodeWithText("улица Навагинская, 9").assertExists()
    }

    @Test
    fun myLocationFillsTheSender() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The fine-location permission, an enabled GPS provider and a current last-known fix are
        // all set before the form opens, and the app must turn that fix into the street shown.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 43.6087; longitude = 39.7370; time = System.currentTimeMillis()
        })
        openForm()
        compose.onNodeWithText("Моё местоположение").performClick()
        compose.waitText("улица Донская, 28")
    }

    @Test
    fun tooLittleBalanceShowsTheDialogAndSendsNothing() {
        // With a negative balance the form shows the balance dialog, and no order may reach the
        // backend.
        app.backend.user(DEMO).balance = -400.0
        openForm()
        submitQuoted()
        compose.waitText("На балансе -400 ₽")
        assertTrue(app.backend.orders(DEMO).isEmpty())
    }

    @Test
    fun aProfileThatFailedToLoadLeavesTheBalanceToTheServer() {
        compose.waitText("Баланс · ")
        // Only the next profile request fails, so the form has no balance of its own to check and
        // the backend accepts the order.
        app.backend.failNext("GET api/me")
        openForm()
        submitQuoted()
        compose.waitText("Мои заказы")
        assertEquals(1, app.backend.orders(DEMO).size)
    }

    @Test
    fun withoutCoordinatesTheDispatcherPrices() {
        openForm()
        compose.onNodeWithText("Адрес отправителя").performTextInput("Морской переулок, 2")
        compose.onNodeWithText("Адрес получателя").performTextInput("Виноградная улица, 14")
        fillSenderAndOffer()
        // No suggestion was picked, so the addresses carry no coordinates, no quote is made and
        // the button asks for a dispatcher's price.
        compose.onNodeWithText("Отправить — цену назначит диспетчер").performScrollTo().performClick()
        compose.waitText("Ждём цену от диспетчера")
        assertEquals("awaiting_dispatcher_price", app.backend.orders(DEMO).single().status)
    }

    @Test
    fun shortPhoneKeepsTheButtonDisabled() {
        openForm()
        compose.onNodeWithText("Адрес отправителя").performTextInput("Морской переулок, 2")
        compose.onNodeWithText("Адрес получателя").performTextInput("Виноградная улица, 14")
        // Nine digits keep the button disabled under its prompt; typing a tenth turns it into the
        // dispatcher-price button.
        fillSenderAndOffer(phone = "918111223")
        compose.onNodeWithText("Укажите телефон отправителя").assertIsNotEnabled()
        compose.onNodeWithText("Телефон отправителя").performTextInput("4")
        compose.onNodeWithText("Отправить — цену назначит диспетчер").assertIsEnabled()
    }
}
