package ru.norrador.client.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.norrador.client.data.City
import ru.norrador.client.data.LocalAddressStorage
import ru.norrador.client.data.SetCityRequest
import ru.norrador.client.data.Storage
import ru.norrador.client.net.Api
import ru.norrador.client.ui.Routes

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CityPickerScreen(nav: NavHostController) {
    val scope = rememberCoroutineScope()
    var cities by remember { mutableStateOf<List<City>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        try { cities = Api.service.cities().filter { it.isActive } } catch (e: Exception) { err = e.message ?: "Ошибка" }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Выберите город") }) }) { padding ->
        val list = cities
        when {
            err != null -> Text("Ошибка: $err", Modifier.padding(padding).padding(16.dp), color = MaterialTheme.colorScheme.error)
            list == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else -> LazyColumn(Modifier.padding(padding).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(list, key = { it.id }) { city ->
                    OutlinedCard(Modifier.fillMaxWidth().clickable {
                        scope.launch {
                            try {
                                val r = Api.service.setCity(SetCityRequest(city.id))
                                val c = r.city ?: city
                                storeCity(c.id, c.name, c.slug)
                                nav.navigate(Routes.Home) { popUpTo(Routes.CityPicker) { inclusive = true } }
                            } catch (e: Exception) { err = e.message ?: "Ошибка" }
                        }
                    }) {
                        ListItem(headlineContent = { Text(city.name) })
                    }
                }
            }
        }
    }
}

/** Remembers the user's city and refreshes its address base in the background. */
internal fun storeCity(id: String, name: String, slug: String) {
    Storage.cityId = id
    Storage.cityName = name
    Storage.citySlug = slug
    CoroutineScope(Dispatchers.IO).launch { LocalAddressStorage.ensureFresh(slug) }
}
