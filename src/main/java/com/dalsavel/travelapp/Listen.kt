package com.dalsavel.travelapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.json.JSONObject

// Live dictation for the page. Each session has the page's sid, and all
// it says goes back as "listen" events: partial, final, error, end.
//
class Listen(private val act: MainActivity, private val emit: (JSONObject) -> Unit) {

  private val sessions = HashMap<Int, SpeechRecognizer>()

  // A start that waits for the microphone permission: sid, lang, partial.
  private var waiting: Triple<Int, String, Boolean>? = null

  fun available(): Boolean = SpeechRecognizer.isRecognitionAvailable(act)

  fun start(sid: Int, lang: String, partial: Boolean) {
    if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      waiting = Triple(sid, lang, partial)
      act.askMicrophone()
      return
    }
    begin(sid, lang, partial)
  }

  // The answer to askMicrophone. Kept apart from endAll: the system's sheet pauses the activity.
  fun permissionAnswered(ok: Boolean) {
    val (sid, lang, partial) = waiting ?: return
    waiting = null
    if (ok) begin(sid, lang, partial)
    else {
      send(sid, "error", "error", "permission")
      send(sid, "end")
    }
  }

  // Finishes listening; the final text still comes.
  fun stop(sid: Int) {
    sessions[sid]?.stopListening()
  }

  // Drops the session and whatever it heard.
  fun abort(sid: Int) {
    end(sid)
  }

  fun endAll() {
    sessions.keys.toList().forEach(::end)
  }

  private fun begin(sid: Int, lang: String, partial: Boolean) {
    end(sid)
    val sr = SpeechRecognizer.createSpeechRecognizer(act)
    sessions[sid] = sr
    sr.setRecognitionListener(object : RecognitionListener {
      // A recogniser that was ended says nothing more.
      private fun live() = sessions[sid] === sr
      private fun text(b: Bundle?) =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""

      override fun onPartialResults(b: Bundle?) {
        if (live()) send(sid, "partial", "text", text(b))
      }
      override fun onResults(b: Bundle?) {
        if (!live()) return
        send(sid, "final", "text", text(b))
        end(sid)
      }
      override fun onError(code: Int) {
        if (!live()) return
        send(sid, "error", "error", code)
        end(sid)
      }
      override fun onReadyForSpeech(b: Bundle?) {}
      override fun onBeginningOfSpeech() {}
      override fun onRmsChanged(db: Float) {}
      override fun onBufferReceived(buf: ByteArray?) {}
      override fun onEndOfSpeech() {}
      override fun onEvent(type: Int, b: Bundle?) {}
    })
    sr.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
      .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partial))
  }

  private fun end(sid: Int) {
    val sr = sessions.remove(sid) ?: return
    sr.cancel()
    sr.destroy()
    send(sid, "end")
  }

  private fun send(sid: Int, type: String, key: String? = null, value: Any? = null) {
    val e = JSONObject().put("event", "listen").put("sid", sid).put("type", type)
    if (key != null) e.put(key, value)
    emit(e)
  }
}
