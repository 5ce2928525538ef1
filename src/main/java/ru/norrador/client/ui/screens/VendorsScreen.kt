/*
 * Loads the vendor list once from the API and shows one of four states: an error message, a
 * spinner while loading, an empty-list notice, or a scrollable list of vendor cards. Tapping a
 * card opens that vendor's menu route. The cart is reached from the top bar icon at any time, and
 * from a floating button only while the cart count is above zero; both go through openCart.
 */
package ru.norrador.client.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.norrador.client.data.AppState
import ru.norrador.client.data.Vendor
import ru.norrador.client.net.Api
import ru.norrador.client.ui.Routes

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorsScreen(nav: NavHostController) {
    // Wrapped in remember so that recompositions keep the loaded list instead of resetting it.
    var vendors by remember { mutableStateOf<List<Vendor>?>(null) }
    // Set only when the request throws; once set, the content shows it instead of any list.
    var err by remember { mutableStateOf<String?>(null) }
    // для FAB «Корзина»
    val cartCount = AppState.cartCount()

    // Keyed on Unit, so the request runs once when the screen enters composition rather than on
    // every recomposition; leaving the screen cancels its coroutine.
    LaunchedEffect(Unit) {
        try {
            vendors = Api.service.vendors()
        } catch (e: Exception) {
            // An exception without a message still yields readable text, its simple class name.
            err = e.message ?: e.javaClass.simpleName
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Заведения") },
                actions = {
                    VendorsActions(nav)
                }
            )
        },
        floatingActionButton = {
            if (cartCount > 0) {
                // Omitted at a count of zero, so the top bar icon is then the only way to the
                // cart.
                ExtendedFloatingActionButton(
                    text = { CartText(cartCount) },
                    icon = { Icon(Icons.Default.ShoppingCart, null) },
                    onClick = { openCart(nav) }
                )
            }
        }
    ) { p ->
        if (err != null) {
            Text("Ошибка: $err", Modifier.padding(p).padding(16.dp))
            // Leaving the content lambda here keeps the loading and list states from drawing under
            // the error.
            return@Scaffold
        }

        // null stands for "still loading"; an empty answer says that there are no vendors.
        val list = vendors
        // Covers both states at once: null shows the spinner and an empty list shows the notice.
        if (list.isNullOrEmpty()) {
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) {
                if (list == null) CircularProgressIndicator() else Text("Заведений пока нет")
            }
            return@Scaffold
        }

        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(p).padding(12.dp)
        ) {
            // The list is smart-cast to non-null here, because isNullOrEmpty's contract implies
            // non-null when it returns false.
            vendorItems(list, nav)
        }
    }
}

/** The top bar's cart button. */
@Composable
private fun RowScope.VendorsActions(nav: NavHostController) {
    IconButton(onClick = { openCart(nav) }) { CartIcon() }
}

/** The cart button's text with the number of units in the cart. */
@Composable
internal fun CartText(count: Int) {
    Text("Корзина · $count")
}

/**
 * Unlike the floating button's icon, which passes null, this one carries a content description,
 * since the icon button has no text label.
 */
@Composable
internal fun CartIcon() {
    Icon(Icons.Default.ShoppingCart, "Корзина")
}

/**
 * Each call pushes a new Cart destination onto the back stack.
 */
internal fun openCart(nav: NavHostController) {
    nav.navigate(Routes.Cart)
}

/** A card per vendor; a tap opens its menu. */
private fun LazyListScope.vendorItems(vendors: List<Vendor>, nav: NavHostController) {
    // Keying by id keeps each card tied to its vendor when the list changes; ids must be unique,
    // or the lazy list throws on duplicate keys.
    items(vendors, key = { it.id }) { v ->
        Card(Modifier.fillMaxWidth().clickable { nav.navigate(Routes.menu(v.id)) }) {
            Column(Modifier.padding(16.dp)) {
                Text(v.name, style = MaterialTheme.typography.titleMedium)
                Text(v.address, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
