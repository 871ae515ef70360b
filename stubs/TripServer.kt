// Stand-in for the trip site's server, which can't be had here. It serves
// https for the START_URL host on this machine (the test JVM's hosts file
// points that name at 127.0.0.1) with the build's throwaway certificate,
// and answers the app's calls. What it knows comes through input().
package com.dalsavel.travelapp

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class TripServer private constructor() {

  companion object {
    // One per test JVM: it holds port 443.
    val shared: TripServer by lazy { TripServer().apply { start() } }
  }

  // How long a wait is held when no alert comes.
  @Volatile var holdMillis = 20_000L

  // By device secret: the alerts waiting, the last state and the last companion position.
  private val queues = ConcurrentHashMap<String, LinkedBlockingQueue<JSONObject>>()
  val states = ConcurrentHashMap<String, JSONObject>()
  val positions = ConcurrentHashMap<String, JSONObject>()

  private fun start() {
    val pass = System.getProperty("stub.pass").toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("stub.keystore")).use { keys.load(it, pass) }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    kmf.init(keys, pass)
    val tls = SSLContext.getInstance("TLS")
    tls.init(kmf.keyManagers, null, null)
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    server.createContext("/api/app/") { ex -> ex.use { answer(it) } }
    server.start()
  }

  // One line of input: "device SECRET" lets a secret in; "alert SECRET {json}" queues an
  // alert for that device ({"id","title","body","open"}).
  fun input(line: String) {
    val words = line.trim().split(Regex("\\s+"), limit = 3)
    when (words[0]) {
      "device" -> queues.putIfAbsent(words[1], LinkedBlockingQueue())
      "alert" -> queues.getValue(words[1]).put(JSONObject(words[2]))
      else -> throw IllegalArgumentException("Unknown input: $line")
    }
  }

  private fun answer(ex: HttpExchange) {
    val secret = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
    val queue = queues[secret] ?: return reply(ex, 401, JSONObject().put("error", "unknown device"))
    val text = ex.requestBody.bufferedReader().readText()
    val body = if (text.isBlank()) JSONObject() else JSONObject(text)
    when (ex.requestURI.path) {
      "/api/app/wait" -> {
        // Held until an alert comes or the hold passes; then every alert waiting goes at once.
        val messages = JSONArray()
        queue.poll(holdMillis, TimeUnit.MILLISECONDS)?.let { first ->
          messages.put(first)
          generateSequence { queue.poll() }.forEach { messages.put(it) }
        }
        reply(ex, 200, JSONObject().put("messages", messages))
      }
      "/api/app/state" -> { states[secret] = body; reply(ex, 200, JSONObject()) }
      "/api/app/companion" -> { positions[secret] = body; reply(ex, 200, JSONObject()) }
      else -> reply(ex, 404, JSONObject().put("error", "not found"))
    }
  }

  private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    ex.responseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
  }
}
