package ru.norrador.client.data

/**
 * The session token and who signed in.
 */
data class LoginResponse(
    val token: String,
    val userId: String,
    val name: String
)
