package com.dalsavel.travelapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

// How alerts reach this phone. "direct" is the one delivery: AlertService
// waits on the server while a secret is stored.
//
object Push {

  @Suppress("UNUSED_PARAMETER")
  fun start(ctx: Context, act: Activity?) {
    val store = Store(ctx)
    if (store.secret.isEmpty()) return
    store.mode = "direct"
    AlertService.start(ctx)
  }

  fun forget(ctx: Context) {
    val store = Store(ctx)
    store.secret = ""
    store.deviceId = 0L
    store.mode = ""
    AlertService.stop(ctx)
  }

  // Exempt from battery optimisation, so the wait is not cut off while the phone sleeps.
  fun unrestricted(ctx: Context): Boolean =
    (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)

  fun askUnrestricted(act: Activity) {
    act.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
      Uri.parse("package:${act.packageName}")))
  }

  // One notification for each message of a wait answer: {"id","title","body","open"}.
  fun received(ctx: Context, messages: JSONArray?) {
    if (messages == null) return
    for (i in 0 until messages.length()) {
      val m = messages.optJSONObject(i) ?: continue
      Notify.show(ctx, "push:" + m.optString("id"),
        m.optString("title", ctx.getString(R.string.app_name)),
        m.optString("body"), m.optString("open").ifEmpty { null })
    }
  }

  // What the server is told of this phone, posted to /api/app/state.
  fun state(ctx: Context): JSONObject = JSONObject()
    .put("notif_on", Notify.enabled(ctx))
    .put("unrestricted", unrestricted(ctx))
    .put("mode", Store(ctx).mode)
    .put("install_id", Store(ctx).installId)
    .put("version", BuildConfig.VERSION_NAME)
}
