package ru.norrador.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.norrador.client.data.CredentialsStorage
import ru.norrador.client.data.LoginRequest
import ru.norrador.client.data.RegisterRequest
import ru.norrador.client.data.Storage
import ru.norrador.client.net.Api
import ru.norrador.client.ui.Routes

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(nav: NavHostController) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf(CredentialsStorage.getSavedEmail().orEmpty()) }
    var password by remember { mutableStateOf(CredentialsStorage.getSavedPassword().orEmpty()) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // false — вход, true — регистрация.
    var registering by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }

    fun submit() {
        err = null; info = null
        if (email.isBlank() || password.isBlank() || (registering && name.isBlank())) {
            err = if (registering) "Заполните имя, email и пароль" else "Введите email и пароль"
            return
        }
        busy = true
        scope.launch {
            try {
                if (registering) {
                    val r = Api.service.register(RegisterRequest(name.trim(), email.trim(), phone.trim().ifEmpty { null }, password))
                    info = if (r.pending) "Заявка отправлена. Войти можно после подтверждения аккаунта." else "Аккаунт создан. Войдите."
                    registering = false
                } else {
                    val r = Api.service.login(LoginRequest(email.trim(), password))
                    Storage.token = r.token
                    Storage.userId = r.userId
                    Storage.userName = r.name
                    CredentialsStorage.save(email.trim(), password)
                    // Город из профиля сохраняем без вопроса; без города — выбор города.
                    val me = Api.service.me()
                    if (me.cityId != null && me.cityName != null && me.citySlug != null) storeCity(me.cityId, me.cityName, me.citySlug)
                    val next = if (Storage.cityId == null) Routes.CityPicker else Routes.Home
                    nav.navigate(next) { popUpTo(Routes.Login) { inclusive = true } }
                }
            } catch (e: HttpException) {
                err = e.response()?.errorBody()?.string()?.take(120) ?: "Ошибка"
                // Сохранённые данные, которые сервер не принял, больше не подставляем.
                if (!registering && email.trim() == CredentialsStorage.getSavedEmail()) CredentialsStorage.clear()
            } catch (e: Exception) {
                err = "Нет связи с сервером: ${e.message}"
            } finally {
                busy = false
            }
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text(if (registering) "Регистрация" else "Вход") }) }) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (registering) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Имя") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("Телефон") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth())
            }
            OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Пароль") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            info?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
            Button(onClick = { submit() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (registering) "Зарегистрироваться" else "Войти")
            }
            TextButton(onClick = { registering = !registering; err = null }, modifier = Modifier.fillMaxWidth()) {
                Text(if (registering) "У меня есть аккаунт" else "Регистрация")
            }
        }
    }
}
