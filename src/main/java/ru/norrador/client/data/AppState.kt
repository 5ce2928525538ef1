package ru.norrador.client.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

/**
 * The cart, as Compose state. One cart holds one vendor's products.
 */
object AppState {
    val cart = mutableStateListOf<CartItem>()
    val cartVendorId = mutableStateOf<String?>(null)

    fun cartCount(): Int = cart.sumOf { it.qty }

    fun cartTotal(): Double = cart.sumOf { it.price * it.qty }

    /** A product of another vendor starts a new cart. */
    fun addToCart(vendorId: String, p: Product) {
        if (cartVendorId.value != vendorId) clearCart()
        cartVendorId.value = vendorId
        if (cart.none { it.productId == p.id }) cart.add(CartItem(p.id, p.name, p.price, 1)) else changeQty(p.id, 1)
    }

    /** Items are found by productId, since CartItem's equality compares all four fields. */
    fun changeQty(productId: String, delta: Int) {
        val i = cart.indexOfFirst { it.productId == productId }
        if (i < 0) return
        val qty = cart[i].qty + delta
        if (qty <= 0) cart.removeAt(i) else cart[i] = cart[i].copy(qty = qty)
    }

    fun clearCart() {
        cart.clear()
        cartVendorId.value = null
    }
}
