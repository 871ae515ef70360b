package com.dalsavel.travelapp

import android.content.Context
import android.net.Uri
import android.os.Build
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// Authenticated JSON requests to the app's server.
//
class Api(private val ctx: Context) {

  /**
   * Only scheme and host are kept, with no trailing slash, so every path passed to call must begin
   * with "/".
   */
  private val base: String = run {
    val u = Uri.parse(BuildConfig.START_URL)
    "${u.scheme}://${u.host}"
  }

  // Thrown when there is no device secret or the server answers 401.
  class Unauthorized : IOException("This phone is no longer registered.")

  // One request. `body` null sends no body; otherwise it is sent as JSON.
  // `readSeconds` covers long polls. Throws Unauthorized on 401.
  @Throws(IOException::class)
  fun call(method: String, path: String, body: JSONObject? = null,
           readSeconds: Int = 20): JSONObject {
    val secret = Store(ctx).secret
    // Checked before any connection opens, so an unregistered phone sends no request at all.
    if (secret.isEmpty()) throw Unauthorized()

    val conn = URL(base + path).openConnection() as HttpURLConnection
    try {
      conn.requestMethod = method
      conn.connectTimeout = 15_000
      // For example, readSeconds 75 gives a 75,000 ms read timeout.
      conn.readTimeout = readSeconds * 1000
      conn.setRequestProperty("Authorization", "Bearer $secret")
      conn.setRequestProperty("X-Wayfinder", "1")
      conn.setRequestProperty("Accept", "application/json")
      conn.setRequestProperty("User-Agent",
        "${BuildConfig.UA_TAG}/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE})")
      if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      }
      val code = conn.responseCode
      // 401 is tested before the general range so callers can drop the registration instead of
      // retrying.
      if (code == 401) throw Unauthorized()
      if (code !in 200..299) throw IOException("Server answered $code")
      val text = conn.inputStream.bufferedReader().use { it.readText() }
      // A blank success body gives an empty object rather than a parse error.
      return if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally {
      conn.disconnect()
    }
  }
}
