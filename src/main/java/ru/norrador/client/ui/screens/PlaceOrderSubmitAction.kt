/*
 * Turns the new-order form state into a server request. When there is a quote and the profile is
 * loaded, it first compares the available balance with the price, and if funds are short it shows
 * a low-balance message instead of sending. Otherwise it sets `submitting`, clears the error and
 * launches a coroutine that calls `createClientOrder`. On success it navigates to Orders; on
 * failure it shows either the low-balance dialog (HTTP 402) or the error text, and it always
 * resets `submitting`.
 */
package ru.norrador.client.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.norrador.client.data.ClientOrderRequest
import ru.norrador.client.data.Me
import ru.norrador.client.net.Api
import ru.norrador.client.ui.Routes
import ru.norrador.client.ui.components.AddressFormState

/**
 * Действие формы «Новый заказ»: при известной стоимости проверяет, хватает ли баланса
 * вместе с авансом, и отправляет заказ на сервер.
 */
internal class PlaceOrderSubmitAction(
    private val hasQuote: Boolean,
    private val totalIfQuote: Double?,
    private val scope: CoroutineScope,
    private val me: MutableState<Me?>,
    private val lowBalanceDialog: MutableState<String?>,
    private val submitting: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val nav: NavHostController,
    private val fromAddr: MutableState<AddressFormState>,
    private val toAddr: MutableState<AddressFormState>,
    private val senderName: MutableState<String>,
    private val senderPhoneDigits: MutableState<String>,
    private val senderPhoneExt: MutableState<String>,
    private val receiverName: MutableState<String>,
    private val receiverPhoneDigits: MutableState<String>,
    private val receiverPhoneExt: MutableState<String>,
    private val cargo: MutableState<String>,
    private val comment: MutableState<String>,
    private val timeLimitMin: MutableState<Int>,
) : () -> Unit {
    /**
     * Delegating to submit lets an instance be passed wherever a `() -> Unit` click handler is
     * expected.
     */
    override fun invoke() = submit()

    fun submit() {
        // Without a loaded profile the balance is unknown: the server checks it and answers 402.
        if (hasQuote && me.value != null) {
            // The check compares availableBalance, so the advance is included; for example,
            // availableBalance 300 with total 500 opens the dialog and sends nothing.
            val total = totalIfQuote ?: 0.0
            val available = me.value?.availableBalance ?: 0.0
            if (available < total) {
                val bal = (me.value?.balance ?: 0.0)
                // A balance of zero or less gets the top-up wording. Otherwise the shortfall
                // wording adds the advance part only when advanceLimit > 0; for example, balance
                // 200, advance 100 and total 500 read "200 ₽ (+ аванс 100 ₽), … 500 ₽". toInt
                // drops fractions.
                lowBalanceDialog.value = if (bal <= 0) {
                    "На балансе ${bal.toInt()} ₽. Стоимость доставки ${total.toInt()} ₽. Пополните баланс, чтобы оформить заказ."
                } else {
                    "Не хватает средств: на балансе ${bal.toInt()} ₽${if ((me.value?.advanceLimit ?: 0.0) > 0) " (+ аванс ${(me.value?.advanceLimit ?: 0.0).toInt()} ₽)" else ""}, стоимость доставки ${total.toInt()} ₽."
                }
                return
            }
        }
        // These are set before launching so the button shows the sending state and no stale error
        // remains while the request runs.
        submitting.value = true; err.value = null
        scope.launch {
            try {
                // Optional text fields are trimmed and sent as null when blank. The sender phone
                // always gets "+7", while the receiver phone is sent only with exactly 10 digits.
                // paymentToCourier is the quote or null.
                Api.service.createClientOrder(ClientOrderRequest(
                    senderAddressDetails = fromAddr.value.toDetails(), receiverAddressDetails = toAddr.value.toDetails(),
                    senderName = senderName.value.trim().takeIf { it.isNotEmpty() },
                    senderPhone = "+7" + senderPhoneDigits.value,
                    senderPhoneExt = senderPhoneExt.value.trim().takeIf { it.isNotEmpty() },
                    receiverName = receiverName.value.trim().takeIf { it.isNotEmpty() },
                    receiverPhone = if (receiverPhoneDigits.value.length == 10) "+7" + receiverPhoneDigits.value else null,
                    receiverPhoneExt = receiverPhoneExt.value.trim().takeIf { it.isNotEmpty() },
                    cargoType = cargo.value,
                    comment = comment.value.trim().takeIf { it.isNotEmpty() },
                    paymentToCourier = totalIfQuote,
                    timeLimitMinutes = timeLimitMin.value,
                ))
                // launchSingleTop avoids stacking a second Orders destination if it is already on
                // top.
                nav.navigate(Routes.Orders) { launchSingleTop = true }
            } catch (e: HttpException) {
                // A 402 reuses the low-balance dialog, which also covers submissions where the
                // local check was skipped.
                if (e.code() == 402) {
                    lowBalanceDialog.value = "Не хватает средств для оплаты доставки. Пополните баланс."
                } else {
                    err.value = "Не удалось оформить: ${e.message}"
                }
            } catch (e: Exception) { err.value = "Не удалось оформить: ${e.message}" }
            finally { submitting.value = false }
        }
    }
}
