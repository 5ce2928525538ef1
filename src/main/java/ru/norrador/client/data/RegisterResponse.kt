/*
 * Registration result; with no fields given, pending is true and userId and role are null.
 */
package ru.norrador.client.data

data class RegisterResponse(
    val pending: Boolean = true,
    val userId: String? = null,
    val role: String? = null
)
