/*
 * Renders the home screen: a greeting, a courier-availability card and a column of action tiles
 * leading to other routes. One effect loads the profile, online courier count and orders once,
 * then re-polls them every eight seconds. A second effect watches the loaded balance and raises a
 * top-up dialog the first time it is zero or negative. All values live in remembered Compose
 * state, so each assignment from the effects triggers recomposition of the tiles and dialogs that
 * read it.
 */
package ru.norrador.client.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import ru.norrador.client.data.Me
import ru.norrador.client.data.Order
import ru.norrador.client.net.Api
import ru.norrador.client.ui.Routes

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(nav: NavHostController) {
    // Null until the first successful profile load; every reader treats null as still loading.
    var me by remember { mutableStateOf<Me?>(null) }
    var onlineCount by remember { mutableStateOf<Int?>(null) }
    var activeOrders by remember { mutableStateOf<Int?>(null) }
    // Set only by a failed initial load and never cleared here, so the message stays on screen
    // even after later polls succeed.
    var error by remember { mutableStateOf<String?>(null) }
    var showCourierServicePopup by remember { mutableStateOf(false) }
    // Guards the low-balance dialog so it appears at most once while this composition is alive,
    // separate from the visibility flag below.
    var lowBalanceDialogShown by remember { mutableStateOf(false) }
    var showLowBalanceDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so it starts once per entry into composition and is cancelled when the screen
    // leaves. If the initial load throws, the assignments after the failing call are skipped and
    // those values stay null.
    LaunchedEffect(Unit) {
        try {
            me = Api.service.me()
            onlineCount = Api.service.onlineCouriers().count
            activeOrders = countActive(Api.service.myOrders())
        } catch (e: Exception) { error = e.message }
        // Обновляем данные каждые 8 секунд
        while (true) {
            // Poll failures are swallowed, so each value keeps its last successful result until a
            // later poll succeeds.
            delay(8000)
            try {
                onlineCount = Api.service.onlineCouriers().count
                me = Api.service.me()
                activeOrders = countActive(Api.service.myOrders())
            } catch (e: Exception) {}
        }
    }

    // Показываем диалог один раз, когда баланс уже загружен и ≤ 0
    val balance = me?.balance
    // Re-runs whenever the balance value changes. For example, 500 then 0 shows the dialog, and a
    // later drop to -10 does not, because the shown flag is already set.
    LaunchedEffect(balance) {
        me?.let { current ->
            if (current.balance <= 0.0 && !lowBalanceDialogShown) {
                showLowBalanceDialog = true
                lowBalanceDialogShown = true
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Вкусная, занеси") },
                actions = {
                    TextButton(onClick = HomeScreenNavigateOrders(nav)) { Text("История") }
                    HomeScreenTopBarActions(nav)
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Falls back to the loading text while the profile is null.
            Text(me?.name ?: "Загрузка...", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            CouriersOnlineCard(onlineCount)
            // The dot color follows balanceColor, so a balance of 300 gets the middle tier and
            // null gets gray.
            ActionTile(
                "Оформить доставку",
                trailingIndicator = balanceColor(me?.balance),
                trailingPlus = true,
                onClick = HomeScreenNavigatePlaceOrder(nav),
            )
            ActionTile("Заведения", onClick = { nav.navigate(Routes.Vendors) })
            // Green dot with a subscription, red otherwise. Tapping does nothing when subscribed
            // and opens the explanatory popup when not subscribed or not yet loaded.
            ActionTile(
                "Курьерская служба",
                trailingIndicator = if (me?.hasCourierSubscription == true) Color(0xFF10B981) else Color(0xFFEF4444),
                onClick = { if (me?.hasCourierSubscription != true) showCourierServicePopup = true },
            )
            // The count is appended only when positive. With 2 active orders the title reads "Мои
            // заказы · 2", while 0 or null leaves the plain title.
            ActionTile(
                "Мои заказы" + (activeOrders?.takeIf { it > 0 }?.let { " · $it" } ?: ""),
                onClick = HomeScreenNavigateOrders(nav),
            )
            // toInt truncates toward zero, so 99.9 shows as 99 and -0.5 shows as 0.
            ActionTile(
                "Баланс" + (me?.let { " · ${it.balance.toInt()} ₽" } ?: ""),
                onClick = HomeScreenNavigateBalance(nav),
            )
            ActionTile("Чат с поддержкой", onClick = HomeScreenNavigateSupport(nav))
            error?.let { Text(it, color = Color.Red, fontSize = 12.sp) }
        }
    }

    if (showCourierServicePopup) {
        AlertDialog(
            onDismissRequest = { showCourierServicePopup = false },
            confirmButton = {
                TextButton(onClick = { showCourierServicePopup = false }) { Text("OK") }
            },
            title = { Text("Курьерская служба доставки") },
            text = {
                Text("Приложение автоматически выполняет поиск курьера, который доставит ваш заказ.")
            }
        )
    }
    if (showLowBalanceDialog) {
        // A missing profile or limit counts as 0, which selects the plain top-up message instead
        // of the advance message.
        val advanceLimit = me?.advanceLimit ?: 0.0
        AlertDialog(
            onDismissRequest = { showLowBalanceDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLowBalanceDialog = false
                        nav.navigate(Routes.Balance)
                    }
                ) {
                    Text("Пополнить")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLowBalanceDialog = false }) {
                    Text("Отмена")
                }
            },
            title = { Text("Недостаточно средств") },
            text = {
                Text(
                    if (advanceLimit > 0.0)
                        "На балансе ${me?.balance?.toInt() ?: 0} ₽. Доступен аванс до ${advanceLimit.toInt()} ₽ — пополните, чтобы заказывать без ограничений."
                    else
                        "На балансе ${me?.balance?.toInt() ?: 0} ₽. Чтобы оформить заказ, нужно пополнить баланс."
                )
            }
        )
    }
}

@Composable
private fun CouriersOnlineCard(count: Int?) {
    // Branches are checked in order, so the tiers are 0, 1–3, 4–7 and 8 or more; null shows the
    // loading label in gray.
    val (label, color) = when {
        count == null -> "Загрузка..." to Color.Gray
        count == 0 -> "Нет" to Color(0xFFEF4444)
        count <= 3 -> "Мало" to Color(0xFF38BDF8)
        count <= 7 -> "Средне" to Color(0xFFFACC15)
        else -> "Много" to Color(0xFF10B981)
    }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(16.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Курьеров на линии", modifier = Modifier.weight(1f), fontSize = 16.sp)
            Box(
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(color)
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) {
                Text(label, color = Color.White, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun ActionTile(
    title: String,
    trailingIndicator: Color? = null,
    trailingPlus: Boolean = false,
    onClick: () -> Unit,
) {
    // The whole card is the tap target, not just the title.
    OutlinedCard(Modifier.fillMaxWidth().clickable { onClick() }) {
        Row(
            Modifier.padding(16.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the title take the leftover width and pushes the indicators to the
            // right edge.
            Text(title, modifier = Modifier.weight(1f), fontSize = 17.sp)
            // Omitted when no color is passed, which leaves just the title.
            if (trailingIndicator != null) {
                Box(
                    Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(trailingIndicator)
                        .border(1.dp, Color.LightGray, CircleShape)
                )
            }
            // The spacer keeps the plus badge apart from the status dot when both are shown.
            if (trailingPlus) {
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("+", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Lower bounds are inclusive. For example, 1000 lands in the top tier, 250 and 999.99 in the
 * middle tier, and 249.99 or any negative value in the last tier.
 */
private fun balanceColor(balance: Double?): Color = when {
    balance == null -> Color.Gray
    balance >= 1000.0 -> Color(0xFF10B981)
    balance >= 250.0 -> Color(0xFFFACC15)
    else -> Color(0xFFEF4444)
}

/**
 * Any status other than the two listed counts as active, including unrecognized ones. An empty
 * list gives 0, which hides the count on the orders tile.
 */
private fun countActive(orders: List<Order>): Int =
    orders.count { it.status !in setOf("delivered", "cancelled") }
