/*
 * Checks alert registration through the page bridge: each test sends JSON commands, feeds lines to
 * TripServer.shared, then reads Store, the running services, the notifications and the state the
 * server received. The server is told a secret with a "device" line before setDevice, and the
 * @After step clears the stored secret so the next test starts unregistered.
 */
package com.dalsavel.travelapp

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {

  private val server = TripServer.shared.apply { holdMillis = 1000 }
  /**
   * finishLoad comes first because the bridge answers commands only after the site's page has
   * finished loading, as BrowserTest checks.
   */
  private val h = Host().apply { finishLoad() }

  // A secret of its own for each test, so no other test's service takes its alerts.
  private val secret = "alerts-" + java.util.UUID.randomUUID()

  /**
   * Takes the first reply that starts with {"id" and skips any other line the send returns.
   */
  private fun ask(cmd: String) = JSONObject(h.send(cmd).first { it.startsWith("{\"id\"") })
  private fun hello() = ask("""{"id":1,"cmd":"hello"}""").getJSONObject("value")
  private fun register(s: String = secret) = ask("""{"id":2,"cmd":"setDevice","secret":"$s","device_id":42}""")

  // The service's loop ends by itself at its next turn. (An interrupt in the middle of a lookup
  // would leave the host name unresolved for ten seconds in this JVM.)
  @After
  fun forget() { Store(h.app).secret = "" }

  @Test
  fun setDeviceRegistersAndStartsTheService() {
    // Refused at once, unlike the unknown secret in unknownSecretForgetsTheRegistrationAndStops:
    // nothing is stored and no service starts.
    assertFalse(register("too-short").getBoolean("ok"))
    assertEquals("", Store(h.app).secret)
    assertTrue(h.services.isEmpty())

    server.input("device $secret")
    assertTrue(register().getBoolean("ok"))
    assertEquals(42L, Store(h.app).deviceId)
    assertTrue(hello().getBoolean("registered"))
    assertEquals("direct", hello().getString("mode"))
    assertTrue(AlertService::class.java in h.services)
  }

  @Test
  fun alertsFromTheServerBecomeNotificationsThatOpenTheirPath() {
    server.input("device $secret")
    register()
    server.input("""alert $secret {"id":"a1","title":"Gate change","body":"Now B7","open":"/trips/7"}""")
    server.input("""alert $secret {"id":"a2","title":"Delay","body":"20 minutes"}""")
    // Three notifications: the two alerts and the connection notice kept up while the service
    // waits.
    h.until { h.notifications.size == 3 }
    val gate = h.notifications.first { it.extras.getString("android.title") == "Gate change" }
    // Replays the tap's saved intent; its open path "/trips/7" is joined to START_URL, giving
    // START_URL followed by "trips/7".
    h.activity.newIntent(shadowOf(gate.contentIntent).savedIntent)
    assertEquals("${BuildConfig.START_URL}trips/7", h.web.url)
  }

  @Test
  fun unknownSecretForgetsTheRegistrationAndStops() {
    register()
    // No "device" line was sent, so the server does not know the secret; the secret is then
    // cleared and the service stops.
    h.until { h.services.isEmpty() }
    assertEquals("", Store(h.app).secret)
    assertFalse(hello().getBoolean("registered"))
  }

  @Test
  fun forgetDeviceStopsTheService() {
    server.input("device $secret")
    register()
    assertTrue(ask("""{"id":3,"cmd":"forgetDevice"}""").getBoolean("ok"))
    assertTrue(h.services.isEmpty())
    assertFalse(hello().getBoolean("registered"))
  }

  @Test
  fun allowBackgroundOpensTheSystemRequest() {
    assertFalse(hello().getBoolean("unrestricted"))
    ask("""{"id":4,"cmd":"allowBackground"}""")
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, h.started.last().action)
    assertEquals("package:${h.app.packageName}", h.started.last().dataString)
    // The shadow flips the exemption that Push.unrestricted reads, and both hello and notifStatus
    // report it.
    shadowOf(h.app.getSystemService(Context.POWER_SERVICE) as PowerManager)
      .setIgnoringBatteryOptimizations(h.app.packageName, true)
    assertTrue(hello().getBoolean("unrestricted"))
    assertTrue(ask("""{"id":5,"cmd":"notifStatus"}""").getJSONObject("value").getBoolean("unrestricted"))
  }

  @Test
  fun resumingPostsTheAppState() {
    server.input("device $secret")
    register()
    // A pause then resume is enough to post Push.state, which the server files under the secret.
    h.activity.pause().resume()
    h.until { server.states[secret] != null }
    assertEquals(Store(h.app).installId, server.states[secret]!!.getString("install_id"))
    assertEquals("direct", server.states[secret]!!.getString("mode"))

    // Clearing states and then answering the notification prompt shows that a permission answer
    // posts the state again.
    server.states.clear()
    shadowOf(h.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    ask("""{"id":6,"cmd":"askNotifications"}""")
    h.answer(Manifest.permission.POST_NOTIFICATIONS)
    h.until { server.states[secret] != null }
  }
}
