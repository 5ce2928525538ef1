package ru.norrador.client

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norrador.client.data.LocalAddressStorage
import ru.norrador.client.data.SettingsStorage
import ru.norrador.client.data.Storage

@RunWith(RobolectricTestRunner::class)
class CityTest {
    private val app = AppRule(signedIn = null)
    private val compose = newCompose()

    @get:Rule
    val rules = appRules(app, compose)

    @Test
    fun userWithoutCityPicksOneAfterSignIn() {
        compose.typeCredentials("oleg@norrador.ru", "demo123")
        compose.onNodeWithText("Войти").performClick()
        compose.waitText("Выберите город")
        compose.waitText("Адлер")
        compose.onNodeWithText("Сочи").performClick()
        compose.waitText("Олег Новиков")
        assertEquals("c1", Storage.cityId)
        assertEquals("sochi", Storage.citySlug)
        assertEquals("c1", app.backend.user("oleg@norrador.ru").cityId)
    }

    @Test
    fun bundleRefreshReplacesKeepsOrLeavesTheBase() {
        val base = LocalAddressStorage.dbFile("sochi")
        assertTrue(runBlocking { LocalAddressStorage.ensureFresh("sochi") })
        val etag = SettingsStorage.bundleEtag("sochi")
        assertTrue(etag != null)
        // Same bundle again: 304, nothing changes.
        assertFalse(runBlocking { LocalAddressStorage.ensureFresh("sochi") })

        val newBase = "новая база".toByteArray()
        app.backend.publishBundle("sochi", ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(newBase) } }.toByteArray())
        assertTrue(runBlocking { LocalAddressStorage.ensureFresh("sochi") })
        assertArrayEquals(newBase, base.readBytes())
        val newEtag = SettingsStorage.bundleEtag("sochi")
        assertTrue(newEtag != etag)

        app.backend.publishBundle("sochi", "не gzip".toByteArray())
        assertFalse(runBlocking { LocalAddressStorage.ensureFresh("sochi") })
        assertArrayEquals(newBase, base.readBytes())
        assertEquals(newEtag, SettingsStorage.bundleEtag("sochi"))
    }
}
