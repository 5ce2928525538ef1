/*
 * Function object that opens the legal web page through an ACTION_VIEW intent.
 */
package ru.norrador.client.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenLegalPage(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // Throws ActivityNotFoundException if no installed app can open the link.
        ctx.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://shop.example/legal/"),
            ),
        )
    }
}
