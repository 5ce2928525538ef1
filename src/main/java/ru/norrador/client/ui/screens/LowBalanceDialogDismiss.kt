/*
 * A function object that closes the low-balance dialog by setting its shared message state to
 * null.
 */
package ru.norrador.client.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Закрывает диалог «Мало средств».
 */
internal class LowBalanceDialogDismiss(
    private val lowBalanceDialog: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        lowBalanceDialog.value = null
    }
}
