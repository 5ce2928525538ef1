/*
 * Serves address suggestions from per-city read-only SQLite full-text databases named
 * addr_<slug>.db in the app's database directory. init must run first, because it sets the context
 * that dbFile relies on and copies a bundled asset when no non-empty file exists. One connection
 * is cached together with its slug; open swaps it when another slug is requested, and suggest
 * queries through it. ensureFresh downloads a gzipped bundle conditionally by ETag, closes the
 * shared connection under the object lock and replaces the file, so the next open reads the new
 * data.
 */
package ru.norrador.client.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.norrador.client.net.Api

/**
 * Подсказки адресов из локальной SQLite (FTS). Базы: addr_<slug>.db в каталоге баз данных приложения.
 *
 * При init() из assets распаковывается встроенная база sochi.db, если её ещё нет.
 */
object LocalAddressStorage {
    private const val TAG = "AddrStorage"
    private lateinit var ctx: Context
    private var db: SQLiteDatabase? = null
    /**
     * Always changed together with db, so a cached connection is reused only for the slug it was
     * opened on.
     */
    private var openedSlug: String? = null

    fun init(c: Context) {
        ctx = c.applicationContext
        unpackBundledIfAbsent("sochi")
    }

    /** Если addr_<slug>.db ещё нет в каталоге баз данных — копируем его из assets. */
    private fun unpackBundledIfAbsent(slug: String) {
        val target = dbFile(slug)
        // An empty file, such as one left by an interrupted copy, is overwritten rather than kept.
        if (target.exists() && target.length() > 0) return
        try {
            target.parentFile?.mkdirs()
            ctx.assets.open("$slug.db").use { src ->
                target.outputStream().use { out -> src.copyTo(out) }
            }
            Log.i(TAG, "unpacked bundled $slug (${target.length() / 1024} KB)")
        } catch (e: Exception) {
            // A missing asset is only logged; suggest then returns nothing until ensureFresh
            // installs a file.
            Log.w(TAG, "no bundled asset for $slug: ${e.message}")
        }
    }

    fun dbFile(slug: String) = File(ctx.getDatabasePath("addr_$slug.db").parentFile, "addr_$slug.db")

    @Synchronized
    fun open(slug: String): SQLiteDatabase? {
        if (openedSlug == slug && db?.isOpen == true) return db
        // Requesting a different slug closes the current connection first, so at most one database
        // is open, and a failed open below leaves none open.
        db?.close(); db = null; openedSlug = null
        val f = dbFile(slug)
        // A missing or zero-length file yields null, which suggest turns into an empty list.
        if (!f.exists() || f.length() == 0L) return null
        return try {
            db = SQLiteDatabase.openDatabase(f.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            openedSlug = slug; db
        } catch (e: Exception) {
            Log.e(TAG, "open $slug failed: ${e.message}"); null
        }
    }

    /** Подсказки: если в строке есть цифра — ищем дом, иначе улицу. */
    fun suggest(citySlug: String, query: String, limit: Int = 8): List<GeoSuggestion> {
        val q = query.trim()
        // After trimming, queries shorter than two characters return nothing without touching the
        // database.
        if (q.length < 2) return emptyList()
        val d = open(citySlug) ?: return emptyList()
        // Each word is wrapped in quotes with inner quotes doubled, so FTS operators typed by the
        // user are matched as plain text.
        val tokens = q.split(Regex("\\s+")).filter { it.length >= 1 }
            .map { "\"" + it.replace("\"", "\"\"") + "\"" }
        if (tokens.isEmpty()) return emptyList()
        // Every token becomes a prefix term, e.g. `Lenina 12` turns into `"Lenina"* "12"*`.
        val ftsQuery = tokens.joinToString(" ") { "$it*" }
        // A single digit anywhere in the query switches the search from streets to houses.
        val isHouse = q.any(Char::isDigit)
        val sql = if (isHouse)
            """SELECT h.label, h.lat, h.lon
                 FROM houses_fts JOIN houses h ON houses_fts.rowid = h.id
                WHERE houses_fts MATCH ? ORDER BY rank LIMIT ?"""
        else
            """SELECT s.label, s.lat, s.lon
                 FROM streets_fts JOIN streets s ON streets_fts.rowid = s.id
                WHERE streets_fts MATCH ? ORDER BY rank LIMIT ?"""
        val out = mutableListOf<GeoSuggestion>()
        try {
            d.rawQuery(sql, arrayOf(ftsQuery, limit.toString())).use { c ->
                while (c.moveToNext()) {
                    out.add(
                        GeoSuggestion(
                            label = c.getString(0), lat = c.getDouble(1),
                            lng = c.getDouble(2), type = if (isHouse) "house" else "street",
                        )
                    )
                }
            }
        } catch (e: Exception) { Log.e(TAG, "suggest failed: ${e.message}") }
        return out
    }

    /** Скачивает свежий бандл с сервера. Возвращает true, если бандл обновился. */
    suspend fun ensureFresh(slug: String): Boolean = withContext(Dispatchers.IO) {
        // The stored ETag is sent so the server can answer 304 when the bundle is unchanged.
        val savedEtag = SettingsStorage.bundleEtag(slug)
        val resp = try {
            Api.service.downloadAddressBundle(slug, savedEtag)
        } catch (e: Exception) { Log.w(TAG, "download $slug: ${e.message}"); return@withContext false }
        when {
            resp.code() == 304 -> { Log.d(TAG, "$slug: 304 not modified"); false }
            !resp.isSuccessful -> { Log.w(TAG, "$slug: HTTP ${resp.code()}"); false }
            else -> {
                val newEtag = resp.headers()["ETag"]
                // A successful response without a body counts as no update.
                val body = resp.body() ?: return@withContext false
                val target = dbFile(slug)
                target.parentFile?.mkdirs()
                // Распаковываем во временный файл и подменяем базу только после успешной записи
                val tmp = File(target.parentFile, target.name + ".tmp")
                try {
                    body.byteStream().use { input ->
                        GZIPInputStream(input).use { gz ->
                            tmp.outputStream().use { out -> gz.copyTo(out) }
                        }
                    }
                    // Uses the same lock as the @Synchronized open, so no new connection can be
                    // opened on the old file during the swap.
                    synchronized(this@LocalAddressStorage) { db?.close(); db = null; openedSlug = null }
                    if (target.exists()) target.delete()
                    tmp.renameTo(target)
                    // The ETag is saved only when the server sent one, and only after the new file
                    // has been written.
                    if (newEtag != null) SettingsStorage.setBundleEtag(slug, newEtag)
                    Log.d(TAG, "$slug: updated (${target.length() / 1024} KB)")
                    true
                } catch (e: Exception) {
                    Log.e(TAG, "$slug: install failed: ${e.message}")
                    // Removes a partially written temp file so the next download starts clean.
                    tmp.delete()
                    false
                }
            }
        }
    }
}
