/*
 * Drives the signed-in home screen and checks the notifications the app posts when an order
 * changes on app.backend, along with the settings switches. Each test creates an order through
 * Api.service, changes it on the backend, then calls nextPoll until the shadow NotificationManager
 * holds the expected count, and reads the posted notification's channel for sound and vibration.
 * Settings switches are picked by position, and the theme is checked by reading one pixel of the
 * drawn window.
 */
package ru.norrador.client

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.norrador.client.data.ClientOrderRequest
import ru.norrador.client.net.Api

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationsTest {
    private val app = AppRule()
    private val compose = newCompose()

    @get:Rule
    val rules = appRules(app, compose)

    /**
     * A getter, so the manager comes from the application context of the test that is running.
     */
    private val nm get() = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun newOrder() = runBlocking {
        Api.service.createClientOrder(ClientOrderRequest(senderAddress = "Курортный проспект, 5", receiverAddress = "улица Роз, 37")).id
    }

    /** Lets the app's 15-second poll come round (again while an earlier poll is still out) until it has shown [count] notifications. */
    private fun nextPoll(count: Int) = compose.waitFor {
        // Each round moves the clock 16 seconds, past one 15-second poll, and waitFor repeats
        // rounds until the count matches or 10 seconds run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        shadowOf(nm).allNotifications.size == count
    }

    private fun openSettings() {
        compose.waitText("Анна Смирнова")
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.waitText("Тема")
    }

    @Test
    fun backOfficePriceShowsOneNotificationOnce() {
        compose.waitText("Анна Смирнова")
        val id = newOrder()
        app.backend.setDispatcherPrice(id, 350.0)
        nextPoll(1)
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("Цена назначена", shadowOf(shown).contentTitle)
        val channel = nm.getNotificationChannel(shown.channelId)
        assertNotNull(channel.sound)
        assertTrue(channel.shouldVibrate())

        // Clearing first means the next nextPoll(1) is met only by the courier notice; otherwise
        // the earlier price notice would already make the count 1.
        nm.cancelAll()
        app.backend.assignCourier(id)
        nextPoll(1)
        // A count of one after this poll also shows that the price notice was not posted a second
        // time.
        assertEquals("Курьер назначен", shadowOf(shadowOf(nm).allNotifications.single()).contentTitle)
    }

    @Test
    fun soundAndVibrationOffComeSilent() {
        openSettings()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        app.backend.setDispatcherPrice(newOrder(), 300.0)
        nextPoll(1)
        val channel = nm.getNotificationChannel(shadowOf(nm).allNotifications.single().channelId)
        assertNull(channel.sound)
        assertFalse(channel.shouldVibrate())
    }

    @Test
    fun themeSwitchRecoloursAtOnce() {
        openSettings()
        val neon = backgroundPixel()
        compose.onAllNodes(isToggleable())[2].performClick() // Светлая
        compose.waitForIdle()
        assertNotEquals(neon, backgroundPixel())
        // Only the switch at index 2 was clicked, so the pixel must change on the next idle
        // without reopening the screen.
        assertEquals(0xFFF3F4F6.toInt(), backgroundPixel())
    }

    private fun backgroundPixel(): Int {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Reads one pixel at the horizontal centre, 40 px up from the bottom edge of the window.
        return bitmap.getPixel(view.width / 2, view.height - 40)
    }
}
