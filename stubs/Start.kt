// The start command's runner (see README): brings up the server stand-in,
// feeds it the lines of -Dserver, launches the app on the Host stand-in
// (with -Dopen as the `open` extra), finishes the page load, sends each
// line of -Drequests over the bridge as the page does, then gives the
// services -Dwait seconds, printing all that happens.
package com.dalsavel.travelapp

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val server = TripServer.shared
    System.getProperty("server")?.let { File(it).forEachLine { l -> if (l.isNotBlank()) server.input(l) } }
    val host = Host(System.getProperty("open")?.ifEmpty { null }) { println(it) }
    host.idle()
    host.finishLoad()
    System.getProperty("requests")?.let { File(it).forEachLine { l -> if (l.isNotBlank()) host.send(l) } }
    val until = System.currentTimeMillis() + 1000L * (System.getProperty("wait") ?: "3").toInt()
    while (System.currentTimeMillis() < until) { Thread.sleep(100); host.idle() }
  }
}
