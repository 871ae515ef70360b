/*
 * Checks the page's file commands and the web view's downloads. saveFile decodes base64 into a
 * MediaFiles item with its name, its mime type and a cleared pending flag, and shareFile saves the
 * same way, then opens a chooser on the item. A download the page starts goes to DownloadManager,
 * carrying the site's cookies only for START_URL addresses, while a blob address gets a toast
 * instead.
 */
package com.dalsavel.travelapp

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

  private val h = Host().apply { finishLoad() }
  private fun ask(cmd: String) = JSONObject(h.send(cmd).single())
  private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

  @Test
  fun saveFilePutsTheBytesInDownloads() {
    val a = ask("""{"id":1,"cmd":"saveFile","b64":"${b64("boarding pass")}","name":"pass.pdf","mime":"application/pdf"}""")
    // No mime is given here, so the row below holds application/octet-stream.
    val b = ask("""{"id":2,"cmd":"saveFile","b64":"${b64("day plan")}","name":"plan.txt"}""")
    assertArrayEquals("boarding pass".toByteArray(), h.media.bytes(a.getString("value")))
    assertArrayEquals("day plan".toByteArray(), h.media.bytes(b.getString("value")))
    val row = h.media.row(b.getString("value"))!!
    assertEquals("plan.txt", row.getAsString("_display_name"))
    assertEquals("application/octet-stream", row.getAsString("mime_type"))
    // is_pending 0 means the item is no longer pending once written.
    assertEquals(0, row.getAsInteger("is_pending"))

    assertFalse(ask("""{"id":3,"cmd":"saveFile","b64":"${"A".repeat(29360129)}"}""").getBoolean("ok"))
    // A single base64 character can't form a whole byte, so this request fails too.
    assertFalse(ask("""{"id":4,"cmd":"saveFile","b64":"A"}""").getBoolean("ok"))
  }

  @Test
  fun shareFileOpensTheChooserWithTheSavedItem() {
    val r = ask("""{"id":1,"cmd":"shareFile","b64":"${b64("ticket")}","name":"t.txt","mime":"text/plain","title":"Send ticket"}""")
    assertEquals("share", r.getString("value"))
    // Host records each activity the app started, and the chooser is the last of them.
    val chooser = h.started.last()
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals("Send ticket", chooser.getStringExtra(Intent.EXTRA_TITLE))
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val item = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertArrayEquals("ticket".toByteArray(), h.media.bytes(item.toString()))
    // Without the read grant, the chosen app couldn't open the content URI.
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun pageDownloadsGoToDownloadManagerWithCookiesOnlyForTheSite() {
    CookieManager.getInstance().setCookie(BuildConfig.START_URL, "sid=abc")
    val listener = shadowOf(h.web).downloadListener
    listener.onDownloadStart("${BuildConfig.START_URL}files/plan.pdf", "UA/1", "attachment; filename=\"plan.pdf\"", "application/pdf", 10)
    // This is another host: the request is made, but with no Cookie header, as checked below.
    listener.onDownloadStart("https://maps.example/city.pdf", "UA/1", null, "application/pdf", 10)
    // DownloadManager handles only http and https, so the blob address ends in the toast checked
    // last.
    listener.onDownloadStart("blob:${BuildConfig.START_URL}1234", "UA/1", null, "image/png", 10)
    val dm = shadowOf(h.app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
    // Two requests exist, the site's file and the other host's; the blob made none.
    assertEquals(2, dm.requestCount)
    val ours = shadowOf(dm.getRequest(0))
    // The title comes from the Content-Disposition filename.
    assertEquals("plan.pdf", ours.title)
    val headers = ours.requestHeaders.associate { it.first to it.second }
    assertEquals("sid=abc", headers["Cookie"])
    assertEquals("UA/1", headers["User-Agent"])
    assertFalse(shadowOf(dm.getRequest(1)).requestHeaders.any { it.first == "Cookie" })
    assertEquals("This file can't be downloaded here.", ShadowToast.getTextOfLatestToast())
  }
}
