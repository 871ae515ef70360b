// Stand-in for the phone around the app, with Robolectric as its Android:
// it launches MainActivity from the manifest's launch intent, does the web
// view's part of a page load, carries the page's requests over the bridge
// port, starts and stops services as Android would, and tells `say` what
// the app showed. It does the host's part and no more.
package com.dalsavel.travelapp

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Looper
import android.speech.RecognitionService
import android.view.ViewGroup
import android.webkit.WebMessage
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.fakes.RoboWebMessagePort
import org.robolectric.util.ReflectionHelpers

class Host(open: String? = null, data: Uri? = null, private val say: (String) -> Unit = {}) {

  val app: Application = RuntimeEnvironment.getApplication()
  val media: MediaFiles = Robolectric.setupContentProvider(MediaFiles::class.java, "media")
  val activity = run {
    // The phone has a speech recogniser.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
      ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recogniser" } })
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    if (open != null) launch.putExtra(MainActivity.EXTRA_OPEN, open)
    if (data != null) launch.setAction(Intent.ACTION_VIEW).data = data
    Robolectric.buildActivity(MainActivity::class.java, launch).setup()
  }
  val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
  // Every activity the app asked for, in order.
  val started = ArrayList<Intent>()

  private var page: RoboWebMessagePort? = null
  private var heard = 0
  private var shown = 0
  private var url: String? = null

  val act: MainActivity get() = activity.get()
  val web: WebView
    get() = (act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
      .getChildAt(0) as WebView
  val notifications
    get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .allNotifications

  // The page is in: the client hears it finished, and the page takes the port of the app's hello.
  fun finishLoad(): List<String> {
    shadowOf(web).webViewClient.onPageFinished(web, web.url)
    page = shadowOf(web).createdPorts.lastOrNull()?.get(1)
    heard = 0
    return idle()
  }

  // The system's permission sheet: grants `allow` of the last request, refuses the rest, and
  // answers the activity as Android does, which also lets it ask again.
  fun answer(vararg allow: String): List<String> {
    val ask = shadowOf(act).lastRequestedPermission
    shadowOf(app).grantPermissions(*allow)
    ReflectionHelpers.setField(act, "mHasCurrentPermissionsRequest", false)
    act.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
      ask.requestedPermissions.map { if (it in allow) 0 else -1 }.toIntArray())
    return idle()
  }

  // Waits, as the phone would, for what a service does on its own thread.
  fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(50); idle()
    }
  }

  fun send(request: String): List<String> {
    say("page -> $request")
    page!!.postMessage(WebMessage(request))
    return idle()
  }

  // Runs what is due on the main thread and does what Android would with what the app asked
  // for; returns what the page heard since the last call.
  @Suppress("UNCHECKED_CAST")
  fun idle(): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    val shadowApp = shadowOf(app)
    generateSequence { shadowApp.nextStartedService }.forEach { i ->
      val c = Class.forName(i.component!!.className) as Class<Service>
      say("service started: ${c.simpleName}")
      services.getOrPut(c) { Robolectric.buildService(c, i).create() }.startCommand(0, 1)
    }
    generateSequence { shadowApp.nextStoppedService }.forEach { i ->
      val c = Class.forName(i.component!!.className)
      services.remove(c)?.destroy()?.also { say("service stopped: ${c.simpleName}") }
    }
    services.entries.removeIf { (c, s) ->
      shadowOf(s.get()).isStoppedBySelf.also { if (it) { s.destroy(); say("service stopped: ${c.simpleName}") } }
    }
    generateSequence { shadowApp.nextStartedActivity }.forEach { started += it; say("activity started: $it") }
    if (web.url != url) { url = web.url; say("page loaded: $url") }
    notifications.drop(shown).forEach {
      shown++
      say("notification: ${it.extras.getString("android.title")}: ${it.extras.getString("android.text")}")
    }
    val all = page?.receivedMessages ?: emptyList()
    return all.drop(heard).also { heard = all.size; it.forEach { m -> say("page <- $m") } }
  }
}
