package com.dalsavel.travelapp

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

// Message channel between the web page and the native shell, handed to
// the page as a WebMessagePort.
//
class Bridge(private val act: MainActivity, private val web: WebView, private val home: Uri) {

  private val main = Handler(Looper.getMainLooper())
  private var port: WebMessagePort? = null

  companion object {
    const val HELLO = "wayfinder-app-hello"

    // Largest base64 text accepted for a save, share or print.
    private const val MAX_SAVE_B64 = 29360128
  }

  // Mint a fresh channel and announce it to the page's origin.
  fun offer() {
    // Closing first leaves only the newest channel open; the page's previous port stops working.
    close()
    val pair = web.createWebMessageChannel()
    port = pair[0].also {
      it.setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
        override fun onMessage(p: WebMessagePort, m: WebMessage) {
          // Callbacks arrive through the main-looper handler, so handle always runs on the main
          // thread.
          handle(p, m.data)
        }
      }, main)
    }
    // The hello and its port are posted only to a page at home's scheme and host.
    val targetOrigin = Uri.parse("${home.scheme}://${home.host}")
    web.postWebMessage(WebMessage(HELLO, arrayOf(pair[1])), targetOrigin)
  }

  // Posts an event to the page over the open port, if any.
  fun emit(event: JSONObject) {
    try {
      // Does nothing when no channel is open; a failed post is dropped.
      port?.postMessage(WebMessage(event.toString()))
    } catch (_: Exception) {
    }
  }

  fun close() {
    try { port?.close() } catch (_: Exception) {}
    port = null
  }

  // Answers one request from the page; unknown commands are refused.
  private fun handle(p: WebMessagePort, raw: String?) {
    // A null or unparseable message gets no reply, since there is no id to answer.
    val reqObj = try { JSONObject(raw ?: "") } catch (e: Exception) { return }
    // A missing id comes back as 0.
    val id = reqObj.optInt("id")
    val reply = JSONObject().put("id", id)
    try {
      val value: Any? = when (reqObj.optString("cmd")) {

        "hello" -> JSONObject()
          .put("platform", "android")
          .put("version", BuildConfig.VERSION_NAME)
          .put("version_code", BuildConfig.VERSION_CODE)
          .put("package", act.packageName)
          .put("store", act.installedFrom())
          .put("app", act.getString(R.string.app_name))
          .put("install_id", Store(act).installId)
          .put("notif_on", Notify.enabled(act))
          .put("registered", Store(act).secret.isNotEmpty())
          .put("unrestricted", Push.unrestricted(act))
          .put("mode", Store(act).mode)
          .put("companion_bg", CompanionLoc.backgroundGranted(act))
          .put("companion_on", CompanionLoc.isOn(act))
          .put("speech", act.listen.available())
          .put("can", JSONArray().put("printHtml").put("shareFile"))

        "notifStatus" ->
          JSONObject()
            .put("on", Notify.enabled(act))
            .put("unrestricted", Push.unrestricted(act))
            .put("mode", Store(act).mode)

        "setDevice" -> {
          val secret = reqObj.optString("secret")
          // Secrets under 30 characters are refused before anything is stored.
          if (secret.length < 30) throw IllegalArgumentException("Bad device secret.")
          val store = Store(act)
          store.secret = secret
          // A missing device_id is stored as 0.
          store.deviceId = reqObj.optLong("device_id")
          Push.start(act, act)
          true
        }

        "forgetDevice" -> { Push.forget(act); true }

        "allowBackground" -> { Push.askUnrestricted(act); true }

        "setReminders" -> {
          // A missing list counts as empty; the reply is the reminder count afterwards.
          val items = reqObj.optJSONArray("items") ?: JSONArray()
          Reminders.set(act, items)
          Reminders.count(act)
        }

        "askNotifications" -> { act.askNotifications(); true }

        "notificationSettings" -> { act.openNotificationSettings(); true }

        "appSettings" -> { act.openAppSettings(); true }

        // Switches the activity's pass-screen mode on or off.
        "brightness" -> { act.passScreen(reqObj.optBoolean("on")); true }

        // Toggle the companion location share. `ask` (default true) also
        // asks for location permission when turning it on.
        "companion" -> {
          val on = reqObj.optBoolean("on")
          CompanionLoc.setOn(act, on)
          // Turning the share off never asks for permission; turning it on asks unless ask is
          // false.
          if (on && reqObj.optBoolean("ask", true)) act.askCompanionLocation()
          CompanionLoc.status(act)
        }

        // Live dictation. `listen` begins a session, `stop` finalises,
        // `abort` discards.
        "listen" -> {
          act.listen.start(
            reqObj.optInt("sid"),
            reqObj.optString("lang", "en-US"),
            reqObj.optBoolean("partial", true))
          true
        }
        "listenStop" -> { act.listen.stop(reqObj.optInt("sid")); true }
        "listenAbort" -> { act.listen.abort(reqObj.optInt("sid")); true }

        // Save a base64 file through Downloads. `name` and `mime` default
        // to "file" and application/octet-stream.
        "saveFile" -> {
          val b64 = reqObj.optString("b64")
          // The text length is checked before decoding, so oversize input is never decoded.
          // Invalid base64 makes decode throw, which becomes an error reply.
          if (b64.length > MAX_SAVE_B64)
            throw IllegalArgumentException("That file is too large to save here.")
          val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
          Downloads.saveBytes(
            act,
            reqObj.optString("name", "file"),
            reqObj.optString("mime", "application/octet-stream"),
            bytes)
        }

        // Hand a complete HTML document to the activity to print.
        "printHtml" -> {
          val html = reqObj.optString("html")
          if (html.isEmpty()) throw IllegalArgumentException("Nothing to print.")
          // This compares characters of HTML, not decoded bytes.
          if (html.length > MAX_SAVE_B64) // same ceiling as a file save
            throw IllegalArgumentException("That is too large to print here.")
          val name = reqObj.optString("name", act.getString(R.string.app_name))
          act.printHtml(name, html)
          true
        }

        // Share a base64 file out to other apps through Downloads.
        "shareFile" -> {
          val b64 = reqObj.optString("b64")
          if (b64.length > MAX_SAVE_B64)
            throw IllegalArgumentException("That file is too large to share.")
          val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
          val name = reqObj.optString("name", "file")
          // The reply value is the string "share", not a result from the share itself.
          Downloads.share(
            act,
            name,
            reqObj.optString("mime", "application/octet-stream"),
            bytes,
            reqObj.optString("title", name))
          "share"
        }

        else -> throw IllegalArgumentException("Unknown request.")
      }
      // A null result is sent as JSON null, so "value" is always present on success.
      reply.put("ok", true).put("value", value ?: JSONObject.NULL)
    } catch (e: Exception) {
      // Any failure becomes ok false with its message, so every parsed request gets an answer.
      reply.put("ok", false).put("error", e.message ?: "The app could not do that.")
    }
    // The reply goes back on the port the request came in on.
    try { p.postMessage(WebMessage(reply.toString())) } catch (_: Exception) {}
  }
}
