/*
 * Shows one vendor's menu. It loads the vendor once per vendorId, then renders an error text, a
 * spinner, or the products grouped by category in a lazy list. Loading and error state live in
 * remembered local state, while the cart is read from AppState, both for the floating cart
 * button's count and for each card's quantity. Each product card either adds its product or steps
 * its quantity through AppState, keyed by product id.
 */
package ru.norrador.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import ru.norrador.client.data.Product
import ru.norrador.client.data.VendorWithMenu
import ru.norrador.client.net.Api

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorMenuScreen(nav: NavHostController, vendorId: String) {
    // Stays null until the request succeeds; null with no error means the screen is still loading.
    var vendor by remember { mutableStateOf<VendorWithMenu?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    // Keyed on vendorId, so the request restarts when the screen is recomposed with another id.
    // Any exception becomes the error text, falling back to the exception's simple class name when
    // it has no message.
    LaunchedEffect(vendorId) {
        try { vendor = Api.service.vendor(vendorId) }
        catch (e: Exception) { err = e.message ?: e.javaClass.simpleName }
    }

    // Read on each recomposition; the floating button below appears only when this is above zero,
    // so 0 hides it and 2 shows it.
    val cartCount = AppState.cartCount()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { VendorTitle(vendor) },
                navigationIcon = { BackNavigationIcon(nav) },
            )
        },
        floatingActionButton = {
            if (cartCount > 0) {
                ExtendedFloatingActionButton(
                    text = { CartText(cartCount) },
                    icon = { CartIcon() },
                    onClick = { openCart(nav) },
                )
            }
        },
    ) { padding ->
        val error = err
        // Copied into locals so the delegated state values can be smart-cast inside the branches.
        val v = vendor
        // The error check comes first, so an error text wins over any loaded data.
        when {
            error != null -> Text(
                "Ошибка: $error",
                modifier = Modifier.padding(padding).padding(16.dp),
            )
            v == null -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
            else -> {
                // Products with a null category share one fallback heading. groupBy keeps the
                // order in which categories are first met, so products in A, B, A give headings A
                // then B, with both A products under A.
                val grouped = v.products.groupBy { it.category ?: "Без категории" }
                LazyColumn(
                    modifier = Modifier
                        .padding(padding)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    categoryItems(grouped, v)
                }
            }
        }
    }
}

@Composable
private fun ProductCard(vendorId: String, p: Product) {
    // This product's quantity in the cart, matched by product id; 0 when absent, which selects the
    // add button below.
    val qty = AppState.cart.firstOrNull { it.productId == p.id }?.qty ?: 0
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the text column take the width left over after the buttons.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(p.name, style = MaterialTheme.typography.titleMedium)
                // Null or empty descriptions are skipped; a whitespace-only one is still shown.
                p.description?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // toInt drops the fraction, so a price of 149.9 shows as "149 ₽".
                Text(
                    "${p.price.toInt()} ₽",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Not in the cart yet: a single add button, otherwise a quantity stepper.
            if (qty == 0) {
                // Passes the vendor id handed down from the screen together with the product.
                Button(onClick = { AppState.addToCart(vendorId, p) }) {
                    AddToCartLabel()
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Sends a step of -1 for this product id; what happens at quantity 1 is
                    // decided by AppState.changeQty.
                    OutlinedIconButton(onClick = { AppState.changeQty(p.id, -1) }) {
                        MinusIcon()
                    }
                    Text(
                        "$qty",
                        modifier = Modifier.padding(horizontal = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    FilledIconButton(onClick = { AppState.changeQty(p.id, 1) }) {
                        PlusIcon()
                    }
                }
            }
        }
    }
}

@Composable
private fun VendorTitle(vendor: VendorWithMenu?) {
    // Shows a generic title while the vendor is loading or after loading failed.
    Text(vendor?.name ?: "Меню")
}

@Composable
private fun BackNavigationIcon(nav: NavHostController) {
    // Pops this screen off the navigation back stack.
    IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Default.ArrowBack, "Назад") }
}

/** A heading per category, followed by its products. */
private fun LazyListScope.categoryItems(grouped: Map<String, List<Product>>, v: VendorWithMenu) {
    // Each category emits one heading item, then one item per product. The "category:" prefix
    // keeps heading keys apart from the product-id keys of the rows, and stable keys let the list
    // keep item state when its contents change.
    grouped.forEach { (category, products) ->
        item(key = "category:$category") { Text(category, style = MaterialTheme.typography.titleLarge) }
        items(products, key = { it.id }) { p -> ProductCard(v.id, p) }
    }
}

@Composable
private fun AddToCartLabel() {
    Text("В корзину")
}

@Composable
private fun MinusIcon() {
    // The minus is drawn as a text character, while the plus uses a material icon.
    Text("−")
}

@Composable
private fun PlusIcon() {
    Icon(Icons.Default.Add, "Добавить")
}
