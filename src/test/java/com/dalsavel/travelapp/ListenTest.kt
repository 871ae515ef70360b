/*
 * Checks the page's listen commands against Robolectric's speech recogniser, with events reaching
 * the page tagged by the request's sid. A stop still lets the final text through, an abort drops
 * it, and pausing the activity ends the session. Without the microphone permission, the app asks
 * first and reports a refusal as a permission error.
 */
package com.dalsavel.travelapp

import android.Manifest
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class ListenTest {

  private val h = Host().apply { finishLoad() }
  private val mic = Manifest.permission.RECORD_AUDIO

  private fun heard(text: String) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
  }
  private fun recogniser() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
  /**
   * Host.idle hands each message over only once, so the replies that send drains are kept here for
   * events().
   */
  private val got = ArrayList<String>()
  private fun send(request: String) { got += h.send(request) }
  // The page's events since the last call, each as "sid type text-or-error".
  private fun events() = (got + h.idle()).map(::JSONObject).filter { it.optString("event") == "listen" }
    .map { "${it.getInt("sid")} ${it.getString("type")} ${it.opt("text") ?: it.opt("error") ?: ""}".trim() }
    .also { got.clear() }

  @Test
  fun grantedMicrophoneGivesPartialAndFinalText() {
    shadowOf(h.app).grantPermissions(mic)
    send("""{"id":1,"cmd":"listen","sid":3,"lang":"fr-FR"}""")
    // The lang field becomes the recogniser's EXTRA_LANGUAGE.
    assertEquals("fr-FR", recogniser().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    recogniser().triggerOnPartialResults(heard("bonjour"))
    send("""{"id":2,"cmd":"listenStop","sid":3}""")
    // Results after listenStop still arrive as final text, followed by end.
    recogniser().triggerOnResults(heard("bonjour Paris"))
    assertEquals(listOf("3 partial bonjour", "3 final bonjour Paris", "3 end"), events())
  }

  @Test
  fun microphoneIsAskedForFirst() {
    send("""{"id":1,"cmd":"listen","sid":4}""")
    assertEquals(mic, shadowOf(h.act).lastRequestedPermission.requestedPermissions.single())
    h.answer(mic)
    recogniser().triggerOnResults(heard("hello"))
    assertEquals(listOf("4 final hello", "4 end"), events())

    shadowOf(h.app).denyPermissions(mic)
    send("""{"id":2,"cmd":"listen","sid":5}""")
    // answer grants nothing here, so the microphone is refused.
    got += h.answer()
    assertEquals(listOf("5 error permission", "5 end"), events())
  }

  @Test
  fun abortDiscardsAndPauseEnds() {
    shadowOf(h.app).grantPermissions(mic)
    send("""{"id":1,"cmd":"listen","sid":6}""")
    send("""{"id":2,"cmd":"listenAbort","sid":6}""")
    // Text heard after listenAbort never reaches the page; only end does.
    recogniser().triggerOnResults(heard("secret"))
    assertEquals(listOf("6 end"), events())

    send("""{"id":3,"cmd":"listen","sid":7}""")
    // Pausing while listening ends the session with no error.
    h.activity.pause()
    assertEquals(listOf("7 end"), events())
  }
}
