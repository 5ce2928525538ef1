package ru.norrador.client.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Долговременные (non-secure) настройки клиента.
 * Токен/профиль хранятся в [Storage] (зашифрованно).
 */
object SettingsStorage {
    private const val PREFS = "norrador_client_settings"
    private const val KEY_SOUND = "sound_enabled"
    private const val KEY_VIBRATE = "vibrate_enabled"
    private const val KEY_THEME = "theme"
    private const val KEY_OFFER_ACCEPTED = "offer_accepted"

    private lateinit var prefs: SharedPreferences

    /**
     * Must run before any property is used, or the lateinit prefs throws
     * UninitializedPropertyAccessException. The application context keeps no Activity alive.
     */
    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Sound and vibration count as on until the user sets them.
     */
    var soundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND, true)
        set(v) { prefs.edit().putBoolean(KEY_SOUND, v).apply() }

    var vibrateEnabled: Boolean
        get() = prefs.getBoolean(KEY_VIBRATE, true)
        set(v) { prefs.edit().putBoolean(KEY_VIBRATE, v).apply() }

    /** Клиент принял оферту. */
    var offerAccepted: Boolean
        get() = prefs.getBoolean(KEY_OFFER_ACCEPTED, false)
        set(v) { prefs.edit().putBoolean(KEY_OFFER_ACCEPTED, v).apply() }

    /** Тема оформления приложения, по умолчанию "neon". */
    var theme: String
        get() = prefs.getString(KEY_THEME, "neon") ?: "neon"
        set(v) { prefs.edit().putString(KEY_THEME, v).apply() }

    /** Показали ли уже запрос на отключение battery-optimization. */
    var batteryPromptShown: Boolean
        get() = prefs.getBoolean("battery_prompt_shown_v1", false)
        set(v) { prefs.edit().putBoolean("battery_prompt_shown_v1", v).apply() }

    /**
     * Последний ETag бандла адресов города [slug]. Ключ по slug, чтобы у каждого slug был свой
     * ETag.
     * null означает «бандла ещё не было».
     */
    fun bundleEtag(slug: String): String? = prefs.getString("bundle_etag_$slug", null)
    /**
     * Each slug gets its own key, e.g. slug "sochi" is stored under "bundle_etag_sochi". apply()
     * writes to disk in the background, but later reads see the value at once.
     */
    fun setBundleEtag(slug: String, etag: String) {
        prefs.edit().putString("bundle_etag_$slug", etag).apply()
    }
}
