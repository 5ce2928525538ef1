/*
 * Keeps the client's sensitive values in one encrypted preferences file behind typed properties.
 * init must run first: it opens the file, or recreates it if opening fails, and then copies in any
 * values from the old plain file. Every setter writes one key with apply(), and clear wipes the
 * whole file.
 */
package ru.norrador.client.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Чувствительные данные (токен, профиль, последний адрес/телефон)
 * хранятся в EncryptedSharedPreferences (AES256), файл зашифрован Keystore-мастер-ключом.
 * При запуске переносим существующие значения из старого обычного prefs
 * «norrador_client» и удаляем его.
 */
object Storage {
    private const val PREFS_SECURE = "norrador_client_secure"
    private const val PREFS_LEGACY = "norrador_client"

    private const val KEY_TOKEN = "token"
    private const val KEY_NAME = "name"
    private const val KEY_ID = "id"
    private const val KEY_LAST_ADDR = "last_address"
    private const val KEY_LAST_PHONE = "last_phone"
    private const val KEY_NOTIF_TS = "last_notif_ts"
    private const val KEY_CITY_ID = "city_id"
    private const val KEY_CITY_NAME = "city_name"
    private const val KEY_CITY_SLUG = "city_slug"
    private const val KEY_PINNED_HOST = "pinned_host"
    /**
     * Its value is read as 0L when no expiry has been stored.
     */
    private const val KEY_PINNED_EXPIRES = "pinned_host_expires"

    /**
     * Only init sets this, so touching any property before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        val app = ctx.applicationContext
        prefs = try {
            createEncrypted(app)
        } catch (e: Exception) {
            // Не удалось открыть зашифрованный файл — пересоздаём его с нуля.
            app.deleteSharedPreferences(PREFS_SECURE)
            // A second failure is not caught and leaves init. After the delete, every earlier
            // value, such as the token, is gone.
            createEncrypted(app)
        }
        // This runs after prefs is assigned, because it writes into it.
        migrateLegacy(app)
    }

    /**
     * Keys are encrypted with deterministic SIV, so the same name always maps to the same entry,
     * while values use GCM.
     */
    private fun createEncrypted(app: Context): SharedPreferences {
        val master = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            app,
            PREFS_SECURE,
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** Переносит данные из старого обычного файла в зашифрованный и удаляет его. */
    private fun migrateLegacy(app: Context) {
        val old = app.getSharedPreferences(PREFS_LEGACY, Context.MODE_PRIVATE)
        // If the legacy file is empty, nothing is copied and nothing is deleted.
        if (old.all.isEmpty()) return
        val e = prefs.edit()
        // Keys are copied unchanged, so old entries can be read through the properties only if
        // their names match the KEY_ constants.
        for ((k, v) in old.all) {
            // Types not listed here, such as string sets, match no branch and are not copied.
            when (v) {
                is String -> e.putString(k, v)
                is Long -> e.putLong(k, v)
                is Int -> e.putInt(k, v)
                is Boolean -> e.putBoolean(k, v)
                is Float -> e.putFloat(k, v)
            }
        }
        e.apply()
        // The old file is cleared and then deleted, so the next init finds it empty and skips the
        // migration.
        old.edit().clear().apply()
        app.deleteSharedPreferences(PREFS_LEGACY)
    }

    /**
     * Assigning null passes null to putString, which removes the key, so the getter returns null
     * again.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(v) { prefs.edit().putString(KEY_TOKEN, v).apply() }

    var userName: String?
        get() = prefs.getString(KEY_NAME, null)
        set(v) { prefs.edit().putString(KEY_NAME, v).apply() }

    var userId: String?
        get() = prefs.getString(KEY_ID, null)
        set(v) { prefs.edit().putString(KEY_ID, v).apply() }

    // Последний использованный адрес/телефон.
    var lastAddress: String?
        get() = prefs.getString(KEY_LAST_ADDR, null)
        set(v) { prefs.edit().putString(KEY_LAST_ADDR, v).apply() }

    var lastPhone: String?
        get() = prefs.getString(KEY_LAST_PHONE, null)
        set(v) { prefs.edit().putString(KEY_LAST_PHONE, v).apply() }

    // Отметка времени последнего обработанного уведомления.
    var lastNotifTs: Long
        get() = prefs.getLong(KEY_NOTIF_TS, 0L)
        set(v) { prefs.edit().putLong(KEY_NOTIF_TS, v).apply() }

    // Текущий город. null = ещё не выбран.
    var cityId: String?
        get() = prefs.getString(KEY_CITY_ID, null)
        set(v) { prefs.edit().putString(KEY_CITY_ID, v).apply() }

    var cityName: String?
        get() = prefs.getString(KEY_CITY_NAME, null)
        set(v) { prefs.edit().putString(KEY_CITY_NAME, v).apply() }

    var citySlug: String?
        get() = prefs.getString(KEY_CITY_SLUG, null)
        set(v) { prefs.edit().putString(KEY_CITY_SLUG, v).apply() }

    /** Закреплённый хост (null = ещё не закреплён). */
    var pinnedHost: String?
        get() = prefs.getString(KEY_PINNED_HOST, null)
        set(v) { prefs.edit().putString(KEY_PINNED_HOST, v).apply() }

    /** Срок действия закрепления pinned_host. */
    var pinnedHostExpires: Long
        get() = prefs.getLong(KEY_PINNED_EXPIRES, 0L)
        set(v) { prefs.edit().putLong(KEY_PINNED_EXPIRES, v).apply() }

    /**
     * This removes every key, including the city and the pinned host, not only the login data.
     */
    fun clear() { prefs.edit().clear().apply() }
}
