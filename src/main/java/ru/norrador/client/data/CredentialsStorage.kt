/*
 * Keeps one saved email and password pair in encrypted shared preferences under a fixed file name.
 * init must run before any other call, because the preferences field is lateinit and reading it
 * earlier throws.
 */
package ru.norrador.client.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object CredentialsStorage {

    private const val PREFS = "norrador_client_creds"
    private const val KEY_EMAIL = "email"
    private const val KEY_PASSWORD = "password"

    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        val masterKey = MasterKey.Builder(ctx.applicationContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        prefs = EncryptedSharedPreferences.create(
            ctx.applicationContext,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Both getters return null when nothing has been saved, and again after clear.
     */
    fun getSavedEmail(): String? = prefs.getString(KEY_EMAIL, null)
    fun getSavedPassword(): String? = prefs.getString(KEY_PASSWORD, null)

    fun save(email: String, password: String) {
        // apply writes in the background, and both keys change in the same edit.
        prefs.edit().putString(KEY_EMAIL, email).putString(KEY_PASSWORD, password).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
