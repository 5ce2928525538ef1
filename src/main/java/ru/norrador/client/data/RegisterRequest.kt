/*
 * Registration data; phone must be passed explicitly, even as null, and role defaults to "client".
 */
package ru.norrador.client.data

data class RegisterRequest(
    val name: String,
    val email: String,
    val phone: String?,
    val password: String,
    val role: String = "client"
)
