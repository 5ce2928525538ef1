/*
 * Renders the cart's price block. The goods total always shows. If a pricing quote exists, the
 * block adds the delivery cost and a grand total. Otherwise it adds one status line saying why
 * delivery isn't priced yet. The goods total is read from AppState.cartTotal() on each
 * composition, while all delivery data comes from the parameters.
 */
package ru.norrador.client.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.norrador.client.data.AppState
import ru.norrador.client.data.PricingQuoteResponse
import ru.norrador.client.ui.components.AddressFormState

@Composable
fun CartSummaryContent(
    quote: PricingQuoteResponse?,
    quoteLoading: Boolean,
    quoteErr: String?,
    vendorLat: Double?,
    address: AddressFormState
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Сумма заказа:", modifier = Modifier.weight(1f))
            // toInt() truncates rather than rounds, so a total of 1299.9 shows as 1299 ₽.
            Text("${AppState.cartTotal().toInt()} ₽", style = MaterialTheme.typography.titleMedium)
        }

        if (quote != null) {
            Row(
                modifier = Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The distance gets one decimal in the default locale, so 3.456 km shows as 3.5 or
                // 3,5.
                Text("Доставка (${String.format("%.1f", quote.distanceKm)} км):", modifier = Modifier.weight(1f))
                Text("${quote.deliveryPrice.toInt()} ₽", style = MaterialTheme.typography.titleMedium)
            }
            Row(
                modifier = Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Итого:", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The sum is taken before truncating, so 1000.6 + 199.6 shows 1200, not 1000 + 199
                // = 1199.
                Text(
                    "${(AppState.cartTotal() + quote.deliveryPrice).toInt()} ₽",
                    style = MaterialTheme.typography.titleLarge
                )
            }
        } else {
            // No quote yet: explain what the delivery price is still waiting for
            val msg = when {
                // Branch order sets priority: a running request hides an older error, and a
                // missing vendor location is reported before a missing delivery address.
                quoteLoading -> "Рассчитываем доставку..."
                quoteErr != null -> quoteErr
                vendorLat == null -> "Определяем адрес заведения..."
                address.lat == null -> "Выберите адрес доставки из подсказок"
                else -> "Доставка будет рассчитана"
            }
            Text(
                msg,
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
