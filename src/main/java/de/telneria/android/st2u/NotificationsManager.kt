/*
 * Posts a Notification's title and description under its id on one default-importance channel, and
 * reports whether the user has turned the app's notifications off.
 */
package de.telneria.android.st2u

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class NotificationsManager(private val context: Context) {
    private val notificationManager = context.getSystemService(NotificationManager::class.java)

    fun isTurnedOff() = !notificationManager.areNotificationsEnabled()

    fun send(notification: Notification) {
        // Creating an existing channel again only updates it, so registering it before each notify
        // needs no separate setup.
        notificationManager.createNotificationChannel(NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT))
        notificationManager.notify(
            notification.id,
            android.app.Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(notification.title)
                .setContentText(notification.description)
                .build()
        )
    }

    private companion object {
        const val CHANNEL = "unlock"
    }
}
