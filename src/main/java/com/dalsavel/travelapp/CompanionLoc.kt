package com.dalsavel.travelapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import org.json.JSONObject

// The companion's location share: while switched on and allowed, the
// phone's rough position goes to the server now and then.
//
object CompanionLoc {

  private const val PREFS = "companion"

  // The one listener: asking again with it replaces its request instead of adding a second.
  // It keeps the latest position in the preferences, where the service's sync finds it.
  @Volatile private var app: Context? = null
  private val onFix = LocationListener { l ->
    app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString("latest",
      JSONObject().put("lat", l.latitude).put("lng", l.longitude).put("at", l.time).toString())
      ?.apply()
  }

  fun isOn(ctx: Context): Boolean =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("on", false)

  fun setOn(ctx: Context, on: Boolean) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", on).apply()
    if (!on) startListening(ctx)
  }

  private fun has(ctx: Context, p: String) =
    ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

  fun foregroundGranted(ctx: Context): Boolean =
    has(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ||
      has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

  fun backgroundGranted(ctx: Context): Boolean =
    foregroundGranted(ctx) && has(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

  fun status(ctx: Context): JSONObject = JSONObject()
    .put("on", isOn(ctx))
    .put("foreground", foregroundGranted(ctx))
    .put("background", backgroundGranted(ctx))

  // Listens while on and allowed, and stops otherwise. Called on every resume.
  fun startListening(ctx: Context) {
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if (!isOn(ctx) || !foregroundGranted(ctx)) {
      lm.removeUpdates(onFix)
      return
    }
    app = ctx.applicationContext
    // The network provider is the low-power one: about 5 minutes and 100 m apart is plenty.
    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300_000L, 100f, onFix,
      Looper.getMainLooper())
  }

  // Sends the latest position, to about 100 m, when on and allowed in the background.
  fun sync(ctx: Context) {
    if (!isOn(ctx) || !backgroundGranted(ctx)) return
    val at = JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString("latest", null) ?: return)
    Api(ctx).call("POST", "/api/app/companion", JSONObject()
      .put("lat", Math.round(at.getDouble("lat") * 1000) / 1000.0)
      .put("lng", Math.round(at.getDouble("lng") * 1000) / 1000.0)
      .put("at", at.getLong("at")))
  }
}
