package com.dalsavel.travelapp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import kotlin.concurrent.thread

// Foreground service that long-polls the server for alerts while this
// phone is registered in "direct" mode, and stops itself otherwise.
//
class AlertService : Service() {

  companion object {
    private const val ID = 4202

    fun start(ctx: Context) {
      try {
        // A refused start is swallowed, so the caller gets no signal that the service did not
        // start.
        ctx.startForegroundService(Intent(ctx, AlertService::class.java))
      } catch (_: Exception) {
      }
    }

    fun stop(ctx: Context) {
      ctx.stopService(Intent(ctx, AlertService::class.java))
    }
  }

  @Volatile private var running = false
  @Volatile private var worker: Thread? = null
  // The companion-location sync runs on its own occasional thread so it
  // never adds latency to an alert wait, and starts at most every 5 minutes.
  @Volatile private var companionTry = 0L
  @Volatile private var companionBusy = false

  override fun onCreate() {
    super.onCreate()
    val note = Notify.connectionNotice(this)
    // From API 34 a foreground service must state its type when it starts; older versions only
    // take the two-argument form.
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(ID, note)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A repeat start while the worker is alive keeps the single loop; only an absent or finished
    // worker is replaced.
    if (worker?.isAlive != true) {
      running = true
      worker = thread(name = "alerts-wait") { loop() }
    }
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun loop() {
    var backoff = 5000L
    while (running) {
      // Store is re-read on every pass, so a forget or a mode change ends the loop at the next
      // turn.
      val store = Store(this)
      if (store.secret.isEmpty() || store.mode != "direct") break // no longer registered for direct alerts
      try {
        // Long poll; the read timeout leaves room for the server to hold it.
        val res = Api(this).call("POST", "/api/app/wait", null, readSeconds = 75)
        Push.received(this, res.optJSONArray("messages"))
        backoff = 5000L
        companionSync() // share the phone's position if so chosen
      } catch (e: Api.Unauthorized) {
        Push.forget(this)
        break
      } catch (_: Exception) {
        // An interrupt during the pause (as onDestroy sends) ends the loop instead of retrying.
        try { Thread.sleep(backoff) } catch (_: InterruptedException) { break }
        // Failures wait 5, 10, 20, 40, 80, 160 seconds, then stay at 300; a successful wait resets
        // this to 5.
        backoff = (backoff * 2).coerceAtMost(300_000L)
      }
    }
    // Every exit path clears the flag and stops the service, so it never lingers after the loop
    // ends.
    running = false
    stopSelf()
  }

  // Starts a companion-location sync at most once per 5 minutes, off the
  // listening thread; never throws.
  private fun companionSync() {
    val now = System.currentTimeMillis()
    // Only the worker thread calls this, so the check and the set below do not race each other.
    if (companionBusy || now - companionTry < 300_000L) return
    companionTry = now
    companionBusy = true
    thread(name = "companion-sync") {
      try {
        CompanionLoc.sync(applicationContext)
      } catch (_: Exception) {
      } finally {
        companionBusy = false
      }
    }
  }

  override fun onDestroy() {
    running = false
    worker?.interrupt()
    super.onDestroy()
  }
}
