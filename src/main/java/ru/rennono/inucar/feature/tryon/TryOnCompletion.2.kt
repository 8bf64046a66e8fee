/*
 * Builds and posts one try-on completion notice. It copies the caller's intent, points the copy at
 * the completion's link, wraps it in an immutable PendingIntent, and shows it under the
 * completion's tag.
 */
package ru.rennono.inucar.feature.tryon

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import ru.rennono.inucar.R

/**
 * Posts the completion notice, carrying the owner as an intent extra.
 *
 * Nothing is posted when notifications are disabled or not permitted; the destination must belong to this app.
 */
internal fun TryOnCompletion.post(context: Context, destination: Intent) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    if (!manager.areNotificationsEnabled()) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return
    // Copying leaves the caller's intent unchanged. The link URI and the owner extra are set only
    // on the copy.
    val intent = Intent(destination)
        .setData(Uri.parse(link))
        .putExtra(TryOnNotificationOwnerExtra, owner)
    // A destination with no explicit component has a null package here, so it throws
    // IllegalArgumentException.
    require(intent.component?.packageName == context.packageName)
    // The request code is the tag's hash, so different tags keep separate pending intents.
    // FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
    val contentIntent = PendingIntent.getActivity(context, tag.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    manager.createNotificationChannel(NotificationChannel("tryon-results", context.getString(R.string.tryon_notifications_channel), NotificationManager.IMPORTANCE_DEFAULT))
    val notification = Notification.Builder(context, "tryon-results")
        .setContentTitle(context.getString(kind.title))
        .setContentText(context.getString(kind.body))
        .setSmallIcon(android.R.drawable.ic_menu_gallery)
        .setContentIntent(contentIntent)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setOnlyAlertOnce(true)
        .setAutoCancel(true)
        .build()
    // Notification id 0 plus the tag means each tag shows one notice at most. Reposting replaces
    // it without alerting again.
    manager.notify(tag, 0, notification)
}

internal const val TryOnNotificationOwnerExtra = "ru.rennono.inucar.tryon.notification_owner"
