package ru.norrador.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.norrador.client.data.SendSupportRequest
import ru.norrador.client.data.SupportMessage
import ru.norrador.client.net.Api

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportScreen(nav: NavHostController) {
    val scope = rememberCoroutineScope()
    var messages by remember { mutableStateOf<List<SupportMessage>>(emptyList()) }
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    suspend fun reload() {
        try {
            messages = Api.service.supportMessages().sortedWith(compareBy({ it.createdAt }, { it.id }))
            err = null
        } catch (e: Exception) { err = e.message ?: "Ошибка" }
    }

    LaunchedEffect(Unit) { reload() }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Чат с поддержкой") }, navigationIcon = {
            IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Default.ArrowBack, "Назад") }
        })
    }) { padding ->
        Column(Modifier.padding(padding).padding(12.dp).fillMaxSize()) {
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(messages, key = { it.id }) { m ->
                    // Свои сообщения — справа, ответы поддержки — слева.
                    val mine = m.fromRole == "client"
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                            modifier = Modifier.widthIn(max = 280.dp),
                        ) {
                            Column(Modifier.padding(10.dp)) {
                                Text(if (mine) "Вы" else m.fromName ?: "Поддержка", style = MaterialTheme.typography.labelSmall)
                                Text(m.text)
                            }
                        }
                    }
                }
            }
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Сообщение") }, modifier = Modifier.weight(1f))
                Button(enabled = !sending, onClick = {
                    val t = text.trim()
                    if (t.isEmpty()) return@Button
                    sending = true
                    scope.launch {
                        try {
                            Api.service.sendSupport(SendSupportRequest(t))
                            text = ""
                            reload()
                        } catch (e: Exception) { err = "Не удалось отправить: ${e.message}" }
                        finally { sending = false }
                    }
                }) { Text("Отправить") }
            }
        }
    }
}
