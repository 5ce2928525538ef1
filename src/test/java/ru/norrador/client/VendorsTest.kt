/*
 * Covers ordering from a vendor. toCart goes from home through the vendors list to the bakery's
 * menu, adds products by index among the 'В корзину' buttons and opens the cart, and fillAddress
 * picks a suggested street and adds an apartment. The tests check the total, the fields required
 * at checkout, the balance and profile checks, a city with no vendors, and an emptied cart,
 * reading results from AppState.cart, Storage and app.backend's orders.
 */
package ru.norrador.client

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norrador.client.data.AppState
import ru.norrador.client.data.Storage

@RunWith(RobolectricTestRunner::class)
class VendorsTest {
    private val app = AppRule()
    private val compose = newCompose()

    @get:Rule
    val rules = appRules(app, compose)

    /** Home → Заведения → the bakery's menu → the given products (by position among the add buttons) → cart. */
    private fun toCart(vararg addButtons: Int) {
        compose.waitText("Баланс · ")
        compose.onNodeWithText("Заведения").performClick()
        compose.waitText("Пекарня «Колос»")
        compose.onNodeWithText("Пекарня «Колос»").performClick()
        compose.waitText("Выпечка")
        // The buttons are looked up again for each index, so an index counts only the 'В корзину'
        // buttons showing at that moment; toCart(1, 1) picks two different products this way.
        addButtons.forEach { compose.onAllNodesWithText("В корзину")[it].performClick() }
        // Matched by substring on the unmerged tree, because the cart button's label goes on after
        // 'Корзина · '.
        compose.onNodeWithText("Корзина · ", substring = true, useUnmergedTree = true).performClick()
        compose.waitText("Адрес доставки")
    }

    private fun fillAddress(apartment: String = "12") {
        compose.onNodeWithText("Адрес доставки").performTextInput("Роз 37")
        compose.waitText("улица Роз, 37")
        compose.onAllNodesWithText("улица Роз, 37")[0].performClick()
        compose.onNodeWithText("Квартира").performTextInput(apartment)
        // Checkout waits for the 'Итого:' line before any test presses 'Оформить'.
        compose.waitText("Итого:")
    }

    @Test
    fun twoProductsEndInMyOrders() {
        toCart(1, 1) // Круассан, then Капучино
        compose.onAllNodesWithText("+")[0].performClick() // a second Круассан
        compose.waitText("Сумма заказа:")
        compose.onNodeWithText("480 ₽").assertExists() // 2 × 150 + 180
        fillAddress()
        compose.onNodeWithText("Телефон").performTextInput("+79181234567")
        compose.onNodeWithText("Оформить").performClick()
        compose.waitText("Мои заказы")
        compose.waitText("Пекарня «Колос»")
        assertTrue(AppState.cart.isEmpty())
        assertEquals("+79181234567", Storage.lastPhone)
        // The saved address is the picked street with ', кв. ' and the apartment appended, so the
        // default 12 gives the ending ', кв. 12'.
        assertEquals("улица Роз, 37, кв. 12", Storage.lastAddress)
        // The single backend order from the cart is stored with cargo type food.
        assertEquals("food", app.backend.orders(DEMO).single().cargoType)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitText("Анна Смирнова")
    }

    @Test
    fun missingNamePhoneOrApartmentIsRefused() {
        toCart(0)
        // The field is cleared so the name is empty; each following click shows the next refusal
        // only after the previous field is filled: name, then phone, then address.
        compose.onNodeWithText("Имя").performTextReplacement("")
        compose.onNodeWithText("Оформить").performClick()
        compose.waitText("Имя обязательно")
        compose.onNodeWithText("Имя").performTextInput("Анна")
        compose.onNodeWithText("Оформить").performClick()
        compose.waitText("Телефон обязателен")
        compose.onNodeWithText("Телефон").performTextInput("+79181234567")
        compose.onNodeWithText("Оформить").performClick()
        compose.waitText("Адрес обязателен (включая квартиру)")
        assertTrue(app.backend.orders(DEMO).isEmpty())
    }

    @Test
    fun tooLittleBalanceOpensTheDialog() {
        // With -1000 ₽ on the balance, checkout opens the funds dialog and sends nothing.
        app.backend.user(DEMO).balance = -1000.0
        toCart(0)
        fillAddress()
        compose.onNodeWithText("Телефон").performTextInput("+79181234567")
        compose.onNodeWithText("Оформить").performClick()
        compose.waitText("Недостаточно средств")
        assertTrue(app.backend.orders(DEMO).isEmpty())
    }

    @Test
    fun aProfileThatFailedToLoadIsAskedAgainAtCheckout() {
        compose.waitText("Баланс · ")
        // Only the next profile request fails; checkout asks for the profile again and the order
        // goes through.
        app.backend.failNext("GET api/me")
        toCart(0)
        fillAddress()
        compose.onNodeWithText("Телефон").performTextInput("+79181234567")
        compose.onNodeWithText("Оформить").performClick()
        compose.waitText("Мои заказы")
        assertEquals(1, app.backend.orders(DEMO).size)
    }

    @Test
    fun aCityWithoutVendorsSaysSo() {
        // Set before the home screen loads, so the vendors list is requested for city c2.
        app.backend.user(DEMO).cityId = "c2"
        compose.waitText("Баланс · ")
        compose.onNodeWithText("Заведения").performClick()
        compose.waitText("Заведений пока нет")
    }

    @Test
    fun minusOnTheLastUnitEmptiesTheCart() {
        toCart(0)
        // The cart holds one unit of one product, so a single '−' empties it.
        compose.onNodeWithText("−").performClick()
        compose.waitText("Корзина пуста")
        assertTrue(AppState.cart.isEmpty())
    }
}
