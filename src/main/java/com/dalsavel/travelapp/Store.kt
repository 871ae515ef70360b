package com.dalsavel.travelapp

import android.content.Context
import java.util.UUID

// This phone's registration with the server, kept in SharedPreferences.
//
class Store(ctx: Context) {

  private val prefs = ctx.getSharedPreferences("store", Context.MODE_PRIVATE)

  // The device secret the page handed over; "" when none.
  var secret: String
    get() = prefs.getString("secret", "") ?: ""
    set(v) = prefs.edit().putString("secret", v).apply()

  var deviceId: Long
    get() = prefs.getLong("device_id", 0L)
    set(v) = prefs.edit().putLong("device_id", v).apply()

  // How alerts reach this phone: "direct" while AlertService waits for them, "" when unset.
  var mode: String
    get() = prefs.getString("mode", "") ?: ""
    set(v) = prefs.edit().putString("mode", v).apply()

  // Made once, then kept, so the server can tell installs apart.
  val installId: String
    get() = prefs.getString("install_id", null)
      ?: UUID.randomUUID().toString().also { prefs.edit().putString("install_id", it).apply() }
}
