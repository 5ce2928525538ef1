package ru.norrador.client.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.norrador.client.data.LedgerEntry
import ru.norrador.client.data.Me
import ru.norrador.client.data.TopupRequest
import ru.norrador.client.net.Api

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BalanceScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var me by remember { mutableStateOf<Me?>(null) }
    var history by remember { mutableStateOf<List<LedgerEntry>>(emptyList()) }
    var amount by remember { mutableStateOf("") }
    var info by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    // Сверка оплаченных платежей при открытии, затем баланс и история.
    LaunchedEffect(Unit) {
        try {
            val settled = Api.service.sync().settled
            if (settled > 0) info = "Зачислено платежей: $settled"
            me = Api.service.me()
            history = Api.service.ledger()
        } catch (e: Exception) { err = e.message ?: "Ошибка" }
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Баланс") }, navigationIcon = {
            IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Default.ArrowBack, "Назад") }
        })
    }) { padding ->
        LazyColumn(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Text(me?.let { "На балансе ${it.balance.toInt()} ₽" } ?: "Загрузка...", style = MaterialTheme.typography.headlineSmall)
                me?.takeIf { it.advanceLimit > 0 }?.let { Text("Аванс: до ${it.advanceLimit.toInt()} ₽") }
                info?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { v -> amount = v.filter { it.isDigit() }.take(6) },
                        label = { Text("Сумма, ₽") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f),
                    )
                    Button(enabled = (amount.toIntOrNull() ?: 0) > 0, onClick = {
                        err = null
                        scope.launch {
                            try {
                                val r = Api.service.topup(TopupRequest(amount.toInt()))
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.payUrl)))
                            } catch (e: Exception) { err = "Не удалось создать платёж: ${e.message}" }
                        }
                    }) { Text("Пополнить") }
                }
            }
            item { Text("История", style = MaterialTheme.typography.titleMedium) }
            items(history) { e ->
                Row(Modifier.fillMaxWidth()) {
                    Text(ledgerKind(e.kind) + (e.comment?.let { " · $it" } ?: ""), Modifier.weight(1f))
                    Text("${if (e.amount > 0) "+" else ""}${e.amount.toInt()} ₽")
                }
                Text("${e.createdAt.orEmpty()} · ${e.status}", style = MaterialTheme.typography.bodySmall)
                HorizontalDivider()
            }
        }
    }
}

private fun ledgerKind(kind: String) = when (kind) {
    "topup" -> "Пополнение"
    "order_payment" -> "Оплата доставки"
    "penalty" -> "Штраф за отмену"
    else -> kind
}
