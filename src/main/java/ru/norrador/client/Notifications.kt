package ru.norrador.client

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.norrador.client.data.NotificationItem
import ru.norrador.client.data.SettingsStorage
import ru.norrador.client.data.Storage
import ru.norrador.client.net.Api

/**
 * Fetches the user's new notifications and shows them, with sound and vibration as the settings say.
 */
object Notifications {
    private val VIBRATION = longArrayOf(0, 300, 150, 300)

    /** One poll: shows what came after Storage.lastNotifTs, then remembers the answer's ts. */
    suspend fun poll(ctx: Context) {
        val r = Api.service.pollNotifications(Storage.lastNotifTs)
        r.notifications.forEach { show(ctx, it) }
        Storage.lastNotifTs = r.ts
    }

    @SuppressLint("MissingPermission")
    private fun show(ctx: Context, item: NotificationItem) {
        val sound = SettingsStorage.soundEnabled
        val vibrate = SettingsStorage.vibrateEnabled
        val soundUri = Uri.parse("android.resource://${ctx.packageName}/${R.raw.alert_short}")
        // Since Android 8 the channel decides sound and vibration, so each combination has its own.
        val channel = "orders_" + (if (sound) "sound" else "silent") + (if (vibrate) "_vibrate" else "")
        val nm = NotificationManagerCompat.from(ctx)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(channel, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Заказы")
                .setSound(if (sound) soundUri else null, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                .setVibrationEnabled(vibrate)
                .setVibrationPattern(if (vibrate) VIBRATION else null)
                .build()
        )
        val b = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(item.title)
            .setContentText(item.body)
            .setAutoCancel(true)
        if (sound) b.setSound(soundUri)
        if (vibrate) b.setVibrate(VIBRATION)
        if (!sound && !vibrate) b.setSilent(true)
        nm.notify(item.id.toInt(), b.build())
    }
}
