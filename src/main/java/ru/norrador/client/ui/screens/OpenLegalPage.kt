package ru.norrador.client.ui.screens

/**
 * Opens the fixed legal page in whatever app handles web links.
 */
internal class OpenLegalPage(private val ctx: android.content.Context) : () -> Unit {
    override fun invoke() {
        ctx.startActivity(
            android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("https://shop.example/legal/"),
            ),
        )
    }
}
