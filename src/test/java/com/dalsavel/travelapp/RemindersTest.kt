/*
 * Checks setReminders: future items become alarms and the reply counts them. A fired alarm shows a
 * notification whose tap intent carries the item's open path, and a new list replaces the old one,
 * so an empty list leaves no alarms.
 */
package com.dalsavel.travelapp

import android.app.AlarmManager
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {

  @Test
  fun pageSetsRemindersThatFireAndAreReplaced() {
    val h = Host().apply { finishLoad() }
    val soon = System.currentTimeMillis() + 3_600_000
    // r3 is due 1000 ms after the epoch, which is already past, so only r1 and r2 are set and the
    // reply is 2.
    val set = h.send("""{"id":1,"cmd":"setReminders","items":[
      {"id":"r1","at":$soon,"title":"Check in","body":"Desk opens","open":"/trips/7"},
      {"id":"r2","at":${soon + 60_000},"title":"Taxi","body":"Leave now"},
      {"id":"r3","at":1000,"title":"Past","body":"Gone"}]}""".replace("\n", ""))
    assertEquals(2, JSONObject(set.single()).getInt("value"))
    val alarms = shadowOf(h.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    // The times are sorted, as the test doesn't rely on the order the alarms are listed in.
    assertEquals(listOf(soon, soon + 60_000), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())

    alarms.fireAlarm(alarms.scheduledAlarms.first { it.triggerAtTime == soon })
    h.idle()
    val shown = h.notifications.single()
    assertEquals("Check in", shown.extras.getString("android.title"))
    assertEquals("/trips/7", shadowOf(shown.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_OPEN))

    val cleared = h.send("""{"id":2,"cmd":"setReminders","items":[]}""")
    assertEquals(0, JSONObject(cleared.single()).getInt("value"))
    assertEquals(0, alarms.scheduledAlarms.size)
  }
}
