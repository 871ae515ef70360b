package com.dalsavel.travelapp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONArray

// Trip reminders the page sets. Each waits on AlarmManager and is posted
// through Notify at its time.
//
object Reminders {

  private const val PREFS = "reminders"

  // Replaces every reminder set before with `items`: {"id","at","title","body","open"}.
  fun set(ctx: Context, items: JSONArray) {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val alarms = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val before = JSONArray(prefs.getString("items", "[]"))
    for (i in 0 until before.length()) alarms.cancel(due(ctx, i))

    val now = System.currentTimeMillis()
    val kept = JSONArray()
    for (i in 0 until items.length()) {
      val item = items.optJSONObject(i) ?: continue
      // A reminder with no time, or one already past, is left out.
      if (item.optLong("at") <= now) continue
      // Inexact but allowed while idle: no exact-alarm permission is needed.
      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.optLong("at"),
        due(ctx, kept.length(), Intent(ctx, Due::class.java)
          .putExtra("id", item.optString("id"))
          .putExtra("title", item.optString("title"))
          .putExtra("body", item.optString("body"))
          .putExtra("open", item.optString("open"))))
      kept.put(item)
    }
    prefs.edit().putString("items", kept.toString()).apply()
  }

  // The reminders still to come.
  fun count(ctx: Context): Int {
    val items = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("items", "[]"))
    val now = System.currentTimeMillis()
    return (0 until items.length()).count { items.getJSONObject(it).optLong("at") > now }
  }

  // Slot `n` of the schedule; the request code alone tells slots apart, so an intent without the
  // extras still finds the alarm to cancel.
  private fun due(ctx: Context, n: Int, i: Intent = Intent(ctx, Due::class.java)): PendingIntent =
    PendingIntent.getBroadcast(ctx, n, i,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

  // Declared in the manifest; AlarmManager wakes it at a reminder's time.
  class Due : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
      Notify.show(ctx, "reminder:" + i.getStringExtra("id"),
        i.getStringExtra("title") ?: ctx.getString(R.string.app_name),
        i.getStringExtra("body") ?: "", i.getStringExtra("open"))
    }
  }
}
