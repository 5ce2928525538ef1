/*
 * Picks the main button's text from the form state, and the first matching condition wins. Sending
 * overrides every prompt, and the phone check comes before the address check. Reading the
 * MutableState values during composition makes the label update when they change.
 */
package ru.norrador.client.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Подпись главной кнопки формы в зависимости от текущего состояния заполнения. */
internal class SubmitButtonLabel(
    private val addressesOk: Boolean,
    private val hasQuote: Boolean,
    private val submitting: MutableState<Boolean>,
    private val senderPhoneDigits: MutableState<String>,
) {
    @Composable
    operator fun RowScope.invoke() {
        val text = when {
            submitting.value -> "Отправка..."
            // Ten digits is the length the submit action prefixes with +7.
            senderPhoneDigits.value.length != 10 -> "Укажите телефон отправителя"
            !addressesOk -> "Заполните адреса"
            hasQuote -> "Подтвердить заказ"
            else -> "Отправить — цену назначит диспетчер"
        }
        Text(text)
    }
}
