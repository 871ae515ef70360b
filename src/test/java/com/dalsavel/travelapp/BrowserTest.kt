/*
 * Drives MainActivity's web view without a real page: each test calls the WebViewClient and
 * WebChromeClient the activity installed, taken from Robolectric's shadow web view, with
 * hand-built requests, errors, permission requests and file-chooser params. It then checks the
 * loaded URL, the intents started, toasts, permissions asked and the bridge's replies. Host
 * launches the activity, with an optional open path or data URI.
 */
package com.dalsavel.travelapp

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

  /**
   * START_URL ends with a slash, so paths are written after it without one, as in
   * "${home}trips/7".
   */
  private val home = BuildConfig.START_URL

  /**
   * A bare GET with a gesture and no headers; main chooses a main-frame load or a subresource,
   * which the client treats differently.
   */
  private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  /**
   * The shadow returns the clients MainActivity set, so the test can call them as the WebView
   * would.
   */
  private fun Host.client(): WebViewClient = shadowOf(web).webViewClient
  private fun Host.chrome(): WebChromeClient = shadowOf(web).webChromeClient

  @Test
  fun launchAndIntentsChooseThePage() {
    assertEquals(home, Host().web.url)
    // An open path is joined to the site: "/trips/7?day=2" loads "${home}trips/7?day=2", query
    // kept.
    assertEquals("${home}trips/7?day=2", Host("/trips/7?day=2").web.url)
    assertEquals("${home}p/1", Host(data = Uri.parse("${home}p/1")).web.url)
    // A protocol-relative path and a data URI on another host both fall back to the home page.
    assertEquals(home, Host("//elsewhere.example/x").web.url)
    assertEquals(home, Host(data = Uri.parse("https://elsewhere.example/p")).web.url)
    val h = Host()
    h.activity.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN, "/trips/9"))
    assertEquals("${home}trips/9", h.web.url)
    // While running, an off-site VIEW intent is ignored and the page stays at trips/9.
    h.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/")))
    assertEquals("${home}trips/9", h.web.url)
  }

  @Test
  fun linksOffTheSiteOpenOutside() {
    val h = Host()
    // With checkActivities on, an intent no activity resolves fails instead of quietly succeeding,
    // so the fake browser below is the only handler, and only for http and https.
    shadowOf(h.app).checkActivities(true)
    val browser = ComponentName("browser", "Browser")
    shadowOf(h.app.packageManager).run {
      addActivityIfNotPresent(browser)
      addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE)
        addDataScheme("https"); addDataScheme("http")
      })
    }
    // Site pages stay in the web view and an off-site subframe loads in place; only an off-site
    // main-frame load returns true and goes outside.
    assertFalse(h.client().shouldOverrideUrlLoading(h.web, req("${home}trips")))
    assertFalse(h.client().shouldOverrideUrlLoading(h.web, req("https://ads.example/", main = false)))
    assertTrue(h.client().shouldOverrideUrlLoading(h.web, req("http://news.example/a")))
    h.idle()
    assertEquals(Uri.parse("http://news.example/a"), h.started.last().data)

    // An app nobody has, with a web fallback: the browser opens the fallback.
    h.act.openOutside(Uri.parse("intent://scan/#Intent;scheme=zxing;" +
      "S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;end"))
    h.idle()
    assertEquals(Uri.parse("https://scan.example/"), h.started.last().data)

    // mailto has no handler here, so it is still claimed but ends in a toast.
    assertTrue(h.client().shouldOverrideUrlLoading(h.web, req("mailto:desk@hotel.example")))
    assertEquals("No app on this phone opens that link.", ShadowToast.getTextOfLatestToast())
    val before = h.started.size
    // A javascript: URI is dropped without starting anything.
    h.act.openOutside(Uri.parse("javascript:alert(1)"))
    h.idle()
    assertEquals(before, h.started.size)
  }

  @Test
  fun mainFrameNetworkErrorShowsOfflinePage() {
    val h = Host()
    val err = object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "no host"
    }
    // A failed subresource leaves the page alone; only a main-frame failure loads the offline HTML
    // through loadDataWithBaseURL.
    h.client().onReceivedError(h.web, req("${home}img.png", main = false), err)
    assertEquals(null, shadowOf(h.web).lastLoadDataWithBaseURL)
    h.client().onReceivedError(h.web, req(home), err)
    assertTrue(shadowOf(h.web).lastLoadDataWithBaseURL.data.contains("No connection"))
  }

  @Test
  fun backLeavesFullScreenAsksThePageWalksHistoryFinishes() {
    val h = Host()
    h.chrome().onShowCustomView(View(h.act)) {}
    // Back first leaves full screen and makes the web view visible again.
    h.act.onBackPressed()
    assertEquals(View.VISIBLE, h.web.visibility)

    shadowOf(h.web).setCanGoBack(true)
    h.act.onBackPressed()
    // The page is asked first through evaluateJavascript: "true" means it handled back, so no
    // history step is taken; "null" counts as not handled and goBack runs.
    shadowOf(h.web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
    assertEquals(0, shadowOf(h.web).goBackInvocations)
    h.act.onBackPressed()
    shadowOf(h.web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
    assertEquals(1, shadowOf(h.web).goBackInvocations)

    shadowOf(h.web).setCanGoBack(false)
    // With no history and a "false" answer the activity finishes.
    h.act.onBackPressed()
    shadowOf(h.web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
    assertTrue(h.act.isFinishing)
  }

  @Test
  fun filePickerTakesTheAcceptListAndAnswersThePage() {
    val h = Host()
    val answers = ArrayList<Array<Uri>?>()
    fun params(multiple: Boolean, vararg accept: String) = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
      override fun getAcceptTypes() = arrayOf(*accept)
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent()
    }
    h.chrome().onShowFileChooser(h.web, { answers += it }, params(true, "image/png, .pdf", "image/png"))
    val ask = shadowOf(h.act).nextStartedActivityForResult
    // The started intent wraps the pick intent in EXTRA_INTENT.
    val pick = ask.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("*/*", pick.type)
    assertEquals(listOf("image/png", "application/pdf"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    val two = Intent().apply {
      clipData = ClipData.newRawUri("", Uri.parse("content://f/1")).apply { addItem(ClipData.Item(Uri.parse("content://f/2"))) }
    }
    // A multiple pick comes back in ClipData and is answered as one array of both URIs.
    shadowOf(h.act).receiveResult(ask.intent, Activity.RESULT_OK, two)
    assertEquals(listOf("content://f/1", "content://f/2"), answers[0]!!.map(Uri::toString))

    h.chrome().onShowFileChooser(h.web, { answers += it }, params(false, ".pdf"))
    val one = shadowOf(h.act).nextStartedActivityForResult
    // A single accepted type becomes the pick intent's own type.
    assertEquals("application/pdf", one.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
    shadowOf(h.act).receiveResult(one.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://f/3")))
    assertEquals("content://f/3", answers[1]!!.single().toString())

    h.chrome().onShowFileChooser(h.web, { answers += it }, params(false))
    // A cancelled pick answers the page with null.
    shadowOf(h.act).receiveResult(shadowOf(h.act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals(null, answers[2])
  }

  @Test
  fun locationAndMediaAsksFromTheSiteOnlyAfterThePrompt() {
    val h = Host()
    val geo = ArrayList<Boolean>()
    val cb = GeolocationPermissions.Callback { _, allow, _ -> geo += allow }
    // The other origin is denied at once; the site's own origin, written without the trailing
    // slash, waits until the location permission is answered and is then allowed.
    h.chrome().onGeolocationPermissionsShowPrompt("https://elsewhere.example", cb)
    h.chrome().onGeolocationPermissionsShowPrompt(home.trimEnd('/'), cb)
    assertEquals(listOf(false), geo)
    h.answer(Manifest.permission.ACCESS_COARSE_LOCATION)
    assertEquals(listOf(false, true), geo)

    val said = ArrayList<String>()
    fun media(origin: String) = object : PermissionRequest() {
      override fun getOrigin() = Uri.parse(origin)
      override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
      override fun grant(r: Array<String>) { said += "grant " + r.joinToString() }
      override fun deny() { said += "deny" }
    }
    // Media from elsewhere is denied; the site's request asks for CAMERA and RECORD_AUDIO, and
    // with only the microphone answered just audio capture is granted.
    h.chrome().onPermissionRequest(media("https://elsewhere.example"))
    h.chrome().onPermissionRequest(media(home))
    assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
      shadowOf(h.act).lastRequestedPermission.requestedPermissions.toList())
    h.answer(Manifest.permission.RECORD_AUDIO)
    assertEquals(listOf("deny", "grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), said)
  }

  @Test
  fun fullScreenVideoAndRendererCrash() {
    val h = Host()
    val video = View(h.act)
    var handedBack = 0
    // Showing a custom view hides the web view; a second show while one is up calls one callback
    // at once, and hiding calls the other, detaches the video and shows the web view again.
    h.chrome().onShowCustomView(video) { handedBack++ }
    assertEquals(View.GONE, h.web.visibility)
    h.chrome().onShowCustomView(View(h.act)) { handedBack++ }
    assertEquals(1, handedBack)
    h.chrome().onHideCustomView()
    assertEquals(View.VISIBLE, h.web.visibility)
    assertEquals(null, video.parent)
    assertEquals(2, handedBack)

    val before = h.act
    val gone = object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    }
    // A crashed renderer is reported handled, then the activity is recreated as a new instance
    // that loads the home page again.
    assertTrue(h.client().onRenderProcessGone(h.web, gone))
    h.idle()
    assertNotSame(before, h.act)
    assertEquals(home, h.web.url)
  }

  @Test
  fun bridgeIsForTheSitesPagesAndAnswers() {
    val h = Host(data = Uri.parse("https://elsewhere.example/"))
    // No message port is made for an off-site page; finishing the site's own load makes exactly
    // one.
    h.client().onPageFinished(h.web, "https://elsewhere.example/")
    assertTrue(shadowOf(h.web).createdPorts.isEmpty())
    h.finishLoad()
    assertEquals(1, shadowOf(h.web).createdPorts.size)

    // Each command gets exactly one reply, and text that is not JSON gets none.
    fun ask(cmd: String) = JSONObject(h.send(cmd).single())
    val hello = ask("""{"id":1,"cmd":"hello"}""").getJSONObject("value")
    assertEquals("Wayfinder", hello.getString("app"))
    assertEquals(Store(h.app).installId, hello.getString("install_id"))
    assertFalse(hello.getBoolean("registered"))
    assertTrue(ask("""{"id":2,"cmd":"notifStatus"}""").getJSONObject("value").getBoolean("on"))

    shadowOf(h.app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
    // With notifications off, askNotifications reports ok and requests POST_NOTIFICATIONS.
    assertTrue(ask("""{"id":3,"cmd":"askNotifications"}""").getBoolean("ok"))
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(h.act).lastRequestedPermission.requestedPermissions.single())
    ask("""{"id":4,"cmd":"notificationSettings"}""")
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, h.started.last().action)
    ask("""{"id":5,"cmd":"appSettings"}""")
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, h.started.last().action)
    ask("""{"id":6,"cmd":"brightness","on":true}""")
    assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, h.act.window.attributes.screenBrightness)
    assertTrue(ask("""{"id":7,"cmd":"printHtml","html":"<p>Pass</p>"}""").getBoolean("ok"))
    // Empty HTML and an unknown command are both answered with ok false rather than dropped.
    assertFalse(ask("""{"id":8,"cmd":"printHtml","html":""}""").getBoolean("ok"))
    assertFalse(ask("""{"id":9,"cmd":"teleport"}""").getBoolean("ok"))
    assertEquals(emptyList<String>(), h.send("not json"))
  }
}
