/*
 * Edit result whose ok flag is true when constructed without arguments.
 */
package ru.norrador.client.data

data class ClientOrderEditResponse(
    val ok: Boolean = true
)
