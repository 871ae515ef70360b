package com.dalsavel.travelapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

// Every notification the app shows: alerts and reminders, and the quiet
// notice AlertService keeps up while it waits.
//
object Notify {

  private const val ALERTS = "alerts"
  private const val CONNECTION = "connection"

  private fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  fun enabled(ctx: Context): Boolean = manager(ctx).areNotificationsEnabled()

  // Tapping opens MainActivity at `open`, a site path; null opens the app as it is.
  private fun opener(ctx: Context, code: Int, open: String?): PendingIntent {
    val i = Intent(ctx, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .apply { if (!open.isNullOrEmpty()) putExtra(MainActivity.EXTRA_OPEN, open) }
    // Each notification its own request code, so one's path never overwrites another's.
    return PendingIntent.getActivity(ctx, code, i,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  fun connectionNotice(ctx: Context): Notification {
    manager(ctx).createNotificationChannel(NotificationChannel(
      CONNECTION, "Connection", NotificationManager.IMPORTANCE_LOW))
    return Notification.Builder(ctx, CONNECTION)
      .setSmallIcon(R.drawable.ic_stat)
      .setColor(ctx.getColor(R.color.icon_ring))
      .setContentTitle(ctx.getString(R.string.app_name))
      .setContentText("Waiting for trip alerts")
      .setOngoing(true)
      .setContentIntent(opener(ctx, 0, null))
      .build()
  }

  // Posts one alert. The same `key` replaces the alert shown under it before.
  fun show(ctx: Context, key: String, title: String, body: String, open: String?) {
    manager(ctx).createNotificationChannel(NotificationChannel(
      ALERTS, "Trip alerts", NotificationManager.IMPORTANCE_DEFAULT))
    val id = key.hashCode()
    manager(ctx).notify(id, Notification.Builder(ctx, ALERTS)
      .setSmallIcon(R.drawable.ic_stat)
      .setColor(ctx.getColor(R.color.icon_ring))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(opener(ctx, id, open))
      .build())
  }
}
