/*
 * Shows the signed-in client's orders, loads them through reload and polls Api.service.myOrders
 * again every ten seconds. A separate one-second ticker feeds nowMs into every OrderCard so that
 * countdowns and cancel-penalty labels stay current. Each card picks its buttons from the order's
 * status through isEditable, cancelPenalty and countdownLabel. Actions call the API from the
 * card's own coroutine scope. On success the card calls onChanged, which starts an immediate extra
 * reload in the screen's scope, so the new status appears without waiting for the next poll.
 */
package ru.norrador.client.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.norrador.client.data.ClientOrderEditRequest
import ru.norrador.client.data.FiscalReceipt
import ru.norrador.client.data.Order
import ru.norrador.client.net.Api

/**
 * The screen state lives in three variables: the last list the server returned, the last error
 * message, and whether the first reload has finished, whether it succeeded or failed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(nav: NavHostController) {
    // This list keeps the last successful response, so a failed poll leaves the previous cards on
    // screen.
    var orders by remember { mutableStateOf<List<Order>>(emptyList()) }
    // Each successful reload clears the error, and each failed one overwrites it.
    var err by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Тикающее текущее время для обратного отсчёта в карточках.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // The ticker updates nowMs every second, and each update recomposes the cards so their
    // countdowns advance. Both effects use the key Unit, so they start once when the screen enters
    // composition and are cancelled when it leaves.
    LaunchedEffect(Unit) { while (true) { nowMs = System.currentTimeMillis(); delay(1000) } }
    // The first reload runs at once. The delay comes after the request returns, so the real
    // polling interval is ten seconds plus the request time.
    LaunchedEffect(Unit) {
        while (true) {
            reload({ orders = it }, { err = it }, { loaded = true })
            delay(10_000L)
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Мои заказы") }, navigationIcon = {
                TextButton(onClick = { nav.popBackStack() }) { Text("←") }
            })
        },
    ) { pad ->
        when {
            // The spinner shows only until the first reload returns, whatever its outcome.
            !loaded -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // When the list is empty, a failed load shows its error here in place of the "no
            // orders yet" text.
            orders.isEmpty() -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Text(err?.let { "Ошибка: $it" } ?: "Заказов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> {
                // Active statuses sort first, because true ranks above false in descending order.
                // Within each group, orders are ordered by descending createdAt.
                val sorted = orders.sortedWith(compareByDescending<Order> { isActive(it.status) }.thenByDescending { it.createdAt })
                LazyColumn(
                    modifier = Modifier.padding(pad).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                  // After an order list has loaded, a failed poll shows its error as the first
                  // row, above the stale cards.
                  err?.let { item { Text("Ошибка: $it", color = MaterialTheme.colorScheme.error) } }
                  // Keying rows by id ties each card's remembered state (open dialogs, fetched
                  // receipts, busy flags) to its order when re-sorting moves it.
                  items(sorted, key = { it.id }) { o ->
                    OrderCard(order = o, nowMs = nowMs, onChanged = { scope.launch { reload({ orders = it }, { err = it }, { loaded = true }) } })
                  }
                }
            }
        }
    }
}

/**
 * setLoaded runs after both success and failure. A failed first load therefore replaces the
 * spinner with the error, and a failed later poll keeps the previous orders under the error.
 */
private suspend fun reload(set: (List<Order>) -> Unit, setErr: (String?) -> Unit, setLoaded: (Boolean) -> Unit) {
    try {
        // A successful call replaces the list and clears the error. An exception leaves the list
        // untouched.
        val r = Api.service.myOrders()
        set(r); setErr(null)
    } catch (e: Exception) {
        // If the exception has no message, err becomes null and the failure shows no error text.
        setErr(e.message)
    }
    // The callers pass a lambda that ignores the argument and sets loaded to true.
    setLoaded(true)
}

/**
 * These statuses decide only the sort group. "delivered", "returned", "cancelled" and any unknown
 * status sort after them.
 */
private fun isActive(s: String) = s in setOf("new", "courier_assigned", "working", "on_site_pickup", "picked_up",
                      "on_site_delivery", "returning", "awaiting_dispatcher_price", "awaiting_client_confirm")
// Статусы, в которых клиент ещё может поправить контакт получателя.
private fun isEditable(s: String) = s in setOf("new", "courier_assigned")

/**
 * An unknown status code is shown as is. "courier_assigned" and "working" share the same label.
 */
private fun statusLabel(s: String) = when (s) {
    "new" -> "Ищем курьера"
    "courier_assigned", "working" -> "Принят"
    "on_site_pickup" -> "Курьер у отправителя"
    "picked_up" -> "Забрал"
    "on_site_delivery" -> "Везёт получателю"
    "returned" -> "Возвращён"
    "delivered" -> "Доставлен"
    "cancelled" -> "Отменён"
    "returning" -> "Возврат"
    "awaiting_dispatcher_price" -> "Ждём цену от диспетчера"
    "awaiting_client_confirm"   -> "Цена назначена — подтвердите"
    else -> s
}

/**
 * Any status not listed here, including most in-progress ones such as "picked_up", gets the
 * default color.
 */
private fun statusColor(s: String): Color = when (s) {
    "delivered" -> Color(0xFF10B981)
    "cancelled" -> Color(0xFFEF4444)
    "new" -> Color(0xFF6B7280)
    "awaiting_dispatcher_price" -> Color(0xFFF59E0B)
    "returning", "returned" -> Color(0xFFF97316)
    "awaiting_client_confirm" -> Color(0xFFFF2D95)
    else -> Color(0xFF2563EB)
}

@Composable
private fun OrderCard(order: Order, nowMs: Long, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    // This scope belongs to the card, so its requests are cancelled if the card leaves
    // composition, for example when the order drops out of the list.
    val scope = rememberCoroutineScope()
    var showCancelConfirm by remember { mutableStateOf(false) }
    var showEditContact by remember { mutableStateOf(false) }
    // This message is shared by failed cancel requests and failed contact edits.
    var cancelMsg by remember { mutableStateOf<String?>(null) }
    // This is computed again on each recomposition against the current clock. The once-a-second
    // nowMs tick therefore flips the cancel label from free to penalty within about a second after
    // the two-minute mark.
    val penalty = cancelPenalty(order)  // null — нельзя, 0 — бесплатно, 100 — со штрафом
    // The contact button needs a non-blank courier phone and any status other than "new".
    val canContact = !order.courierPhone.isNullOrBlank() && order.status != "new"
    val editable = isEditable(order.status)

    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), tonalElevation = 1.dp) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "№${order.shortNo ?: "—"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The weighted spacer pushes the status label to the right edge of the row.
                Spacer(Modifier.weight(1f))
                Text(statusLabel(order.status), color = statusColor(order.status), style = MaterialTheme.typography.labelLarge)
            }
            Text(order.establishmentName, style = MaterialTheme.typography.titleMedium)
            Text("→ ${order.receiverAddress}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Only the non-blank parts are joined. For example, the name "Анна" with a blank phone
            // gives just "Анна", with no separator.
            if (!order.receiverName.isNullOrBlank() || !order.receiverPhone.isNullOrBlank()) {
                val line = listOfNotNull(order.receiverName, order.receiverPhone).filter { it.isNotBlank() }.joinToString(" · ")
                Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (!order.courierName.isNullOrEmpty()) {
                Text("Курьер: ${order.courierName}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Пока цену не назначил диспетчер, сумму не показываем.
            if (order.status == "awaiting_dispatcher_price") {
                Text("Цена будет назначена диспетчером — придёт уведомление.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // toInt drops the fraction, so 349.9 is shown as 349 ₽.
                Text("Доставка: ${order.paymentToCourier.toInt()} ₽", style = MaterialTheme.typography.bodySmall)
            }
            // Обратный отсчёт до expiresAt для редактируемых заказов (new / courier_assigned).
            countdownLabel(order, nowMs)?.let { (text, color) ->
                Text(text, style = MaterialTheme.typography.bodySmall, color = color,
                    modifier = Modifier.padding(top = 4.dp))
            }
            // Диспетчер назначил цену — клиент подтверждает или отклоняет
            if (order.status == "awaiting_client_confirm") {
                // Because these are remembered inside the if, they exist only while the status is
                // "awaiting_client_confirm". Leaving that status and coming back to it starts with
                // fresh values.
                var acting by remember { mutableStateOf(false) }
                var errMsg by remember { mutableStateOf<String?>(null) }
                Spacer(Modifier.height(8.dp))
                Text("Диспетчер назначил цену ${order.paymentToCourier.toInt()} ₽",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The acting flag turns off both price buttons until the request ends, in the
                    // finally block, whether it succeeded or failed.
                    Button(
                        enabled = !acting,
                        onClick = {
                            acting = true; errMsg = null
                            scope.launch {
                                // onChanged triggers a reload, and the card then recomposes with
                                // the status the server returns.
                                try { Api.service.confirmPrice(order.id); onChanged() }
                                catch (e: HttpException) {
                                    // The HTTP error body is shown cut to 120 characters. If there
                                    // is no response or body, the generic "Ошибка" is shown.
                                    errMsg = e.response()?.errorBody()?.string()?.take(120) ?: "Ошибка"
                                }
                                catch (e: Exception) { errMsg = e.message }
                                finally { acting = false }
                            }
                        },
                    ) { Text(if (acting) "…" else "Принять ${order.paymentToCourier.toInt()} ₽") }
                    // Declining follows the same flow as accepting and shares the same acting and
                    // errMsg state.
                    OutlinedButton(
                        enabled = !acting,
                        onClick = {
                            acting = true; errMsg = null
                            scope.launch {
                                try { Api.service.declinePrice(order.id); onChanged() }
                                catch (e: HttpException) {
                                    errMsg = e.response()?.errorBody()?.string()?.take(120) ?: "Ошибка"
                                }
                                catch (e: Exception) { errMsg = e.message }
                                finally { acting = false }
                            }
                        },
                    ) { Text("Отклонить") }
                }
                // errMsg is a delegated property, so Kotlin cannot smart-cast it after the null
                // check. That is why the !! is needed.
                if (errMsg != null) Text(errMsg!!, color = MaterialTheme.colorScheme.error,
                                         style = MaterialTheme.typography.bodySmall)
            }
            // The action row appears only when at least one of its three buttons applies.
            if (canContact || editable || penalty != null) {
                Spacer(Modifier.height(8.dp))
                // Кнопки в одну строку с горизонтальной прокруткой.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    if (canContact) {
                        // Everything except digits and '+' is stripped, so "+7 (912) 345-67-89"
                        // dials "+79123456789". ACTION_DIAL only opens the dialer with the number
                        // filled in and does not place the call. The !! holds because canContact
                        // required a non-blank courierPhone.
                        OutlinedButton(onClick = {
                            val phone = order.courierPhone!!.filter { it.isDigit() || it == '+' }
                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                            ctx.startActivity(intent)
                        }) { Text("📞 Связаться с курьером") }
                    }
                    if (editable) {
                        OutlinedButton(onClick = { showEditContact = true }) { Text("✏ Изменить") }
                    }
                    if (penalty != null) {
                        OutlinedButton(onClick = { showCancelConfirm = true }) {
                            // Any non-zero penalty shows the fixed −100 ₽ label, which matches the
                            // only non-zero value cancelPenalty returns.
                            Text(if (penalty == 0) "Отменить" else "Отменить (−100 ₽)")
                        }
                    }
                }
            }
            // Чеки по заказу — по кнопке запрашиваем список чеков с сервера.
            if (order.status == "delivered") {
                // null means the receipts have not been requested yet. An empty list means they
                // were requested and none came back, or the request failed.
                var receipts by remember { mutableStateOf<List<FiscalReceipt>?>(null) }
                var loadingRcpt by remember { mutableStateOf(false) }
                Spacer(Modifier.height(8.dp))
                if (receipts == null) {
                    OutlinedButton(onClick = {
                        loadingRcpt = true
                        scope.launch {
                            // Any failure is turned into an empty list, so the user sees "the
                            // receipt is still being formed" and the button does not come back.
                            try { receipts = Api.service.orderReceipts(order.id) }
                            catch (_: Exception) { receipts = emptyList() }
                            loadingRcpt = false
                        }
                    }, enabled = !loadingRcpt) {
                        Text(if (loadingRcpt) "Загружаем чеки…" else "Показать чеки")
                    }
                } else {
                    val list = receipts ?: emptyList()
                    if (list.isEmpty()) {
                        Text("Чек ещё формируется.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Each receipt takes one line. Statuses other than "succeeded" and
                        // "pending" are shown as being issued again, and kind "offset" gets the
                        // offset-receipt label.
                        list.forEach { r ->
                            val color = when (r.status) {
                                "succeeded" -> Color(0xFF10B981)
                                "pending"   -> Color(0xFFF59E0B)
                                else        -> Color(0xFFF97316)
                            }
                            val statusText = when (r.status) {
                                "succeeded" -> "✓ проведён"
                                "pending"   -> "⏳ оформляется"
                                else        -> "⚠ оформляем повторно"
                            }
                            Text(
                                "${if (r.kind == "offset") "Зачётный чек" else "Чек"} · ${r.amount.toInt()} ₽ · $statusText",
                                color = color,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text("Фискальный чек ЮKassa отправляет на ваш телефон/email.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The red message shows the last failure from the cancel or edit flows.
            if (cancelMsg != null) {
                Spacer(Modifier.height(6.dp))
                Text(cancelMsg!!, color = Color.Red, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // The dialog also requires a non-null penalty, so it disappears if a reload moves the order
    // out of a cancellable status. penalty is a val, so it smart-casts to Int for the comparison
    // below.
    if (showCancelConfirm && penalty != null) {
        AlertDialog(
            onDismissRequest = { showCancelConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showCancelConfirm = false
                    scope.launch {
                        // The dialog closes before the request starts. The outcome appears either
                        // through the reload that onChanged starts or through cancelMsg.
                        try { Api.service.cancelOrder(order.id); onChanged() }
                        catch (e: HttpException) {
                            cancelMsg = e.response()?.errorBody()?.string()?.take(120) ?: "Ошибка"
                        } catch (e: Exception) { cancelMsg = e.message }
                    }
                }) { Text("Да, отменить") }
            },
            dismissButton = { TextButton(onClick = { showCancelConfirm = false }) { Text("Назад") } },
            title = { Text("Отменить заказ?") },
            text = {
                Text(if (penalty > 0)
                    "Курьер уже принял заказ более 2 минут назад — будет списан штраф ${penalty} ₽."
                else "Отмена бесплатна.")
            }
        )
    }

    // The dialog is composed only while the flag is set. Its remembered fields therefore start
    // again from the order's current values each time it opens.
    if (showEditContact) {
        // Редактируем только имя и телефон получателя; адрес менять нельзя.
        EditContactDialog(
            initialName = order.receiverName ?: "",
            initialPhone = order.receiverPhone ?: "",
            onDismiss = { showEditContact = false },
            onSave = { newName, newPhone ->
                showEditContact = false
                scope.launch {
                    // Blank name or phone values are sent as null. The phone is sent as the ten
                    // typed digits, without the +7 shown in the field prefix.
                    try {
                        // Пустое значение не отправляем.
                        Api.service.updateOrderContact(order.id, ClientOrderEditRequest(
                            receiverName  = newName.takeIf { it.isNotBlank() },
                            receiverPhone = newPhone.takeIf { it.isNotBlank() },
                        ))
                        // Failures land in the same cancelMsg that the cancel flow uses.
                        onChanged()
                    } catch (e: HttpException) {
                        cancelMsg = e.response()?.errorBody()?.string()?.take(120) ?: "Ошибка"
                    } catch (e: Exception) { cancelMsg = e.message ?: "Ошибка" }
                }
            },
        )
    }
}

/** Обратный отсчёт до expiresAt для редактируемого заказа.
 *  Возвращает пару (текст, цвет) либо null, если заказ не редактируемый,
 *  у него нет expiresAt или его не удалось разобрать.
 *  Если осталось меньше 5 минут — красим в красный. */
@Composable
private fun countdownLabel(order: Order, nowMs: Long): Pair<String, Color>? {
    // Only "new" and "courier_assigned" orders get a countdown.
    if (!isEditable(order.status)) return null
    val expiresStr = order.expiresAt ?: return null
    // Any string that Instant.parse rejects makes the whole label null, so no countdown is shown.
    val expiresMs = try {
        Instant.parse(expiresStr).toEpochMilli()
    } catch (_: Exception) { return null }
    val remaining = expiresMs - nowMs
    // At or after the expiry moment, the card shows the expired text in red.
    if (remaining <= 0) return "Время актуальности истекло" to Color(0xFFEF4444)
    // Integer division rounds down. For example, 299500 ms leaves sec = 299, which shows as 04:59
    // in red. Minutes are not capped, so 125 minutes shows as 125:00.
    val sec = remaining / 1000
    val mm = sec / 60
    val ss = sec % 60
    val text = "Осталось %02d:%02d".format(mm, ss)
    // Red is used for anything under five minutes (300 seconds). Otherwise the label uses the
    // theme's muted text color.
    val color = if (sec < 300) Color(0xFFEF4444) else MaterialTheme.colorScheme.onSurfaceVariant
    return text to color
}

@Composable
private fun EditContactDialog(
    initialName: String,
    initialPhone: String,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    // В поле держим до 10 цифр без кода страны: оставляем только цифры
    // и снимаем ведущую 7 или 8 у 11-значного номера.
    val initialDigits = run {
        // "+7 (912) 345-67-89" becomes 79123456789, and "8 912 345-67-89" 89123456789: 11 digits
        // with a leading 7 or 8, so 9123456789 is kept.
        val d = initialPhone.filter { it.isDigit() }
        (if (d.length == 11 && (d.startsWith("7") || d.startsWith("8"))) d.substring(1) else d).take(10)
    }
    // The name starts from the order's receiver name. The phone starts from the normalized
    // ten-or-fewer digits, not from the raw stored string.
    var name by remember { mutableStateOf(initialName) }
    var phone by remember { mutableStateOf(initialDigits) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val isValid = phone.length == 10 || phone.isEmpty()  // пусто — допустимо
            TextButton(
                enabled = isValid,
                onClick = { onSave(name, phone) },
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Изменить контакт получателя") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The note tells the user that the address cannot be changed here.
                Text(
                    "Адрес доставки изменить нельзя. Если нужен другой адрес — отмените заказ и оформите новый.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Имя получателя") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Телефон: фиксированный префикс +7, ввод 10 цифр.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { v -> phone = v.filter { it.isDigit() }.take(10) },
                    label = { Text("Телефон получателя") },
                    placeholder = { Text("9XXXXXXXXX") },
                    prefix = { Text("+7", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    )
}

/** Какой штраф будет списан за отмену с экрана "Мои заказы":
 *  null — отменить нельзя,
 *  0 — бесплатно (status=new, нет assignedAt или его не удалось разобрать,
 *      либо курьер принял заказ не более 2 минут назад),
 *  100 — курьер уже принял >2 минут назад. */
private fun cancelPenalty(order: Order): Int? {
    val s = order.status
    // Only these four statuses can be cancelled. Every other status returns null, which hides the
    // cancel button.
    if (s !in setOf("new", "courier_assigned", "working", "on_site_pickup")) return null
    if (s == "new") return 0  // никто не приступил
    // A missing assignment time counts as a free cancellation.
    val assignedStr = order.assignedAt ?: return 0
    return try {
        // Seconds since assignment are counted against the device clock. Up to and including 120
        // seconds is free, and 121 or more costs 100. An assignment time in the future gives a
        // negative value, so cancelling is free.
        val secAfter = (System.currentTimeMillis() - Instant.parse(assignedStr).toEpochMilli()) / 1000
        if (secAfter <= 120) 0 else 100
    } catch (_: Exception) { 0 }
}
