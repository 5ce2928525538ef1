package ru.norrador.client.data

data class LoginRequest(
    val email: String,
    val password: String
)
