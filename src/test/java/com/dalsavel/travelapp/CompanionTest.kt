/*
 * Drives the page's companion command through Host and checks what Android sees. Turning it on
 * shows a disclosure dialog, then asks for fine and coarse location, then for background location
 * on its own. After that, one network-provider listener exists until the page turns the command
 * off. Refusing the disclosure sends a companion status event, and with a device secret set, the
 * position reaches TripServer rounded to three decimals.
 */
package com.dalsavel.travelapp

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CompanionTest {

  private val h = Host().apply { finishLoad() }
  private val lm get() = shadowOf(h.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
  private val fine = Manifest.permission.ACCESS_FINE_LOCATION
  private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
  private val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION

  /**
   * Sends the command and returns the value of the last message the page heard after it.
   */
  private fun on(on: Boolean) = JSONObject(h.send("""{"id":1,"cmd":"companion","on":$on}""").last()).getJSONObject("value")
  private fun button(which: Int) {
    (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
  }

  /**
   * Resets Store's secret after each test, so the setDevice of the sync test doesn't carry into
   * later ones.
   */
  @After
  fun forget() { Store(h.app).secret = "" }

  @Test
  fun disclosureThenBothAsksThenListening() {
    assertFalse(on(true).getBoolean("foreground"))
    button(AlertDialog.BUTTON_POSITIVE)
    h.idle()
    assertEquals(listOf(fine, coarse), shadowOf(h.act).lastRequestedPermission.requestedPermissions.toList())
    assertEquals(emptyList<String>(), h.answer(fine, coarse))
    // Background location is asked for only after the foreground answer, in a request of its own.
    assertEquals(listOf(background), shadowOf(h.act).lastRequestedPermission.requestedPermissions.toList())
    val status = JSONObject(h.answer(background).single())
    assertTrue(status.getBoolean("on") && status.getBoolean("background"))
    assertEquals(1, lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
    // A pause and resume must leave exactly one listener, neither dropped nor doubled.
    h.activity.pause().resume()
    assertEquals(1, lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)

    assertFalse(on(false).getBoolean("on"))
    assertTrue(lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty())
  }

  @Test
  fun notNowSendsTheStatus() {
    on(true)
    button(AlertDialog.BUTTON_NEGATIVE)
    val status = JSONObject(h.idle().single())
    assertEquals("companion", status.getString("event"))
    assertFalse(status.getBoolean("foreground"))
  }

  @Test
  fun serviceSyncSendsTheRoundedPosition() {
    // A fresh secret per run, as TripServer.shared keeps its queues and positions for the whole
    // JVM.
    val secret = "companion-" + java.util.UUID.randomUUID()
    val server = TripServer.shared.apply { holdMillis = 500 }
    server.input("device $secret")
    shadowOf(h.app).grantPermissions(fine, background)
    on(true)
    lm.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
      latitude = 48.858372; longitude = 2.294481; time = 1_700_000_000_000
    })
    h.send("""{"id":2,"cmd":"setDevice","secret":"$secret"}""")
    h.until { server.positions[secret] != null }
    // 48.858372 and 2.294481 arrive as 48.858 and 2.294, three decimals, with the fix time kept as
    // it was.
    assertEquals("""{"lat":48.858,"lng":2.294,"at":1700000000000}""", server.positions[secret].toString())
  }
}
