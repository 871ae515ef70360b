package com.dalsavel.travelapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Hosts the web app in a web view, with the native parts a phone needs around it:
 * hardware back, runtime permissions, downloads, file pickers, full screen, intents
 * that open a given page, and links that belong to some other app.
 */
class MainActivity : Activity() {

    /** Everything a session may do with the phone, and everything it publishes. */
    lateinit var bridge: Bridge

    lateinit var listen: Listen

    private lateinit var root: FrameLayout
    private lateinit var web: WebView

    /** The OS open-file sheet, held while the web page's own picker is up. */
    private var filePick: ValueCallback<Array<Uri>>? = null

    /** A full-screen view from the page, and the callback to hand it back. */
    private var fullView: View? = null
    private var fullViewDone: WebChromeClient.CustomViewCallback? = null

    /** A page's geolocation ask, held so the answer can be given to it when the
     *  system dialog returns. */
    private var geoAsk: Pair<String, GeolocationPermissions.Callback>? = null

    /** A page's ask for the microphone or camera, held while the system asks the user. */
    private var mediaAsk: PermissionRequest? = null

    private val home: Uri = Uri.parse(BuildConfig.START_URL)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        val ink = Color.parseColor(BuildConfig.BG_COLOR)
        root = FrameLayout(this).apply { setBackgroundColor(ink) }
        web = WebView(this).apply { setBackgroundColor(ink) }
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        if (Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { handleBack() }
        }
        // Keep the page out from under the cutout, the system bars and the keyboard.
        if (Build.VERSION.SDK_INT >= 35) {
            root.setOnApplyWindowInsetsListener { v, insets ->
                val i = insets.getInsets(
                    WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout() or
                        WindowInsets.Type.ime(),
                )
                v.setPadding(i.left, i.top, i.right, i.bottom)
                // The insets are consumed here, so the web view below does not apply them a second
                // time on top of this padding.
                WindowInsets.CONSUMED
            }
        }

        WebView.setWebContentsDebuggingEnabled(false)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            // Our own https pages only, ever.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString += " ${BuildConfig.UA_TAG}/${BuildConfig.VERSION_NAME}"
        }
        CookieManager.getInstance().run {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }

        bridge = Bridge(this, web, home)
        listen = Listen(this) { bridge.emit(it) }
        web.webViewClient = Client()
        web.webChromeClient = Chrome()
        web.setDownloadListener { url, userAgent, disposition, mime, _ ->
            Downloads.fromUrl(this, url, userAgent, disposition, mime, isOurs(Uri.parse(url)))
        }

        Push.start(this, this)

        // On a fresh start, or when the saved bundle held no web view history (restoreState
        // returns null), the page is chosen from the launching intent instead.
        if (state == null || web.restoreState(state) == null) {
            web.loadUrl(startFrom(intent))
        }
    }

    // ------------------------------------------------------------------ links ---

    /** True for the site's own pages; every other host goes to the browser or
     *  its own app. */
    fun isOurs(u: Uri?): Boolean =
        u != null && u.scheme == "https" &&
            u.host.equals(home.host, ignoreCase = true) &&
            u.port.let { it == -1 || it == 443 }

    /**
     * Order of preference is the path extra first, then a data URI on our own host, then the home
     * page.
     */
    private fun startFrom(i: Intent?): String =
        opened(i) ?: i?.data?.takeIf(::isOurs)?.toString() ?: home.toString()

    /** An intent can carry the site path to open. Anything that is not clearly
     *  that path is not acted on, so it cannot become an open redirect. */
    private fun opened(i: Intent?): String? {
        val o = i?.getStringExtra(EXTRA_OPEN) ?: return null
        if (!o.startsWith("/") || o.startsWith("//")) return null
        val u = Uri.parse("${home.scheme}://${home.host}$o")
        // The built URI is checked again, so whatever the parser makes of the path, a different
        // host or port is never loaded.
        return if (isOurs(u)) u.toString() else null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The path extra wins over the data URI, and only one of them is loaded.
        opened(intent)?.let { web.loadUrl(it); return }
        intent.data?.takeIf(::isOurs)?.let { web.loadUrl(it.toString()) }
    }

    /** Asks for the notification permission once; after that it opens the system
     *  page where notifications can be switched on. */
    fun askNotifications() {
        if (Notify.enabled(this)) return
        // Below API 33 there is no runtime permission to ask for. With the permission held but
        // notifications still off, only the settings page can switch them on.
        if (Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS)) {
            openNotificationSettings()
            return
        }
        val prefs = getSharedPreferences("push", Context.MODE_PRIVATE)
        val alreadyAsked = prefs.getBoolean("asked_notif", false)
        // Second time and beyond, the system answers without a sheet — ask again
        // only if it is allowed to say why.
        if (!alreadyAsked || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // The flag is stored before asking, so a later call can tell a first ask from a repeat
            // one.
            prefs.edit().putBoolean("asked_notif", true).apply()
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
        } else {
            openNotificationSettings()
        }
    }

    fun openNotificationSettings() {
        try {
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        } catch (_: ActivityNotFoundException) {
            openAppSettings()
        }
    }

    /** Tells the page whether notifications are on, and reports the app state
     *  to the server when a secret is stored. */
    private fun notifChanged() {
        bridge.emit(JSONObject().put("event", "notif").put("on", Notify.enabled(this)))
        // The network call runs off the main thread, and any failure is ignored; the page has
        // already been told the state.
        if (Store(this).secret.isNotEmpty()) thread {
            try { Api(this).call("POST", "/api/app/state", Push.state(this)) } catch (_: Exception) {}
        }
    }

    /** A link this site does not host opens in the phone's own app instead: a
     *  plain link offers the browsers that can take it, an intent: link offers
     *  the apps that can take it. */
    fun openOutside(u: Uri) {
        // A URI with no scheme is not opened at all.
        val scheme = (u.scheme ?: return).lowercase()
        val outer: Intent = when (scheme) {
            "http", "https" -> Intent(Intent.ACTION_VIEW, u)
            "mailto", "tel", "sms", "smsto", "geo" -> Intent(Intent.ACTION_VIEW, u)
            "market" -> Intent(Intent.ACTION_VIEW, u)
            "intent" -> try {
                // Clearing the component and selector leaves the intent implicit, so the system
                // resolves it. Zeroing the flags drops any flags the link set, URI grants
                // included. BROWSABLE limits the match to activities that accept links from a
                // browser.
                Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME).apply {
                    // An intent: link may not pick the component, selector or flags.
                    component = null; selector = null
                    flags = 0
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
            } catch (_: Exception) { return }
            // Any other scheme is refused.
            else -> return
        }
        try {
            startActivity(outer)
        } catch (_: ActivityNotFoundException) {
            // Only a web fallback is followed.
            val fallback = outer.getStringExtra("browser_fallback_url")?.let(Uri::parse)
            // Only an http or https fallback is opened; any other fallback scheme is dropped and
            // the toast is shown.
            if (fallback != null && (fallback.scheme == "https" || fallback.scheme == "http")) {
                try { startActivity(Intent(Intent.ACTION_VIEW, fallback)); return } catch (_: ActivityNotFoundException) {}
            }
            Toast.makeText(this, "No app on this phone opens that link.", Toast.LENGTH_SHORT).show()
        }
    }

    // ------------------------------------------------------------ the bridge ---

    fun askMicrophone() {
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
    }

    fun openAppSettings() {
        startActivity(Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null),
        ))
    }

    /** Hands a printable page to the system print service as an A4 job. */
    fun printHtml(name: String, html: String) {
        val w = WebView(this)
        w.settings.javaScriptEnabled = false
        w.settings.allowFileAccess = false
        var started = false
        val client = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String?) {
                // onPageFinished can fire more than once for one load, so a second print job is
                // never started.
                if (started) return   // print only once
                started = true
                val adapter: PrintDocumentAdapter = v.createPrintDocumentAdapter(name)
                val finish = object : PrintDocumentAdapter() {
                    override fun onStart() = adapter.onStart()
                    override fun onLayout(o: PrintAttributes?, n: PrintAttributes,
                        s: CancellationSignal?, cb: LayoutResultCallback, e: Bundle?) =
                        adapter.onLayout(o, n, s, cb, e)
                    override fun onWrite(pages: Array<PageRange>, dest: ParcelFileDescriptor,
                        s: CancellationSignal?, cb: WriteResultCallback) =
                        adapter.onWrite(pages, dest, s, cb)
                    override fun onFinish() {
                        adapter.onFinish()
                        // Clearing printWeb lets the print web view be collected once the job is
                        // over.
                        printWeb = null
                        bridge.emit(JSONObject().put("event", "printDone"))
                    }
                }
                (getSystemService(PRINT_SERVICE) as PrintManager).print(
                    name, finish, PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
            }
            // Nothing in a printable page has anywhere to navigate to.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) = true
        }
        w.webViewClient = client
        // Kept reachable until the job finishes: the adapter reads from this
        // live WebView.
        printWeb = w
        w.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    private var printWeb: WebView? = null

    fun passScreen(on: Boolean) {
        window.attributes = window.attributes.apply {
            // BRIGHTNESS_OVERRIDE_NONE returns the window to the user's own brightness setting.
            screenBrightness = if (on) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                               else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Anything other than video capture maps to the microphone; callers filter to audio and video
     * first.
     */
    private fun androidPermission(resource: String): String =
        if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE) Manifest.permission.CAMERA
        else Manifest.permission.RECORD_AUDIO

    private fun granted(p: String) =
        checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    private fun showOffline() {
        val html = """<!doctype html><meta name="viewport" content="width=device-width,initial-scale=1">
            <body style="margin:0;min-height:100vh;display:grid;place-items:center;text-align:center;
            font:16px system-ui,sans-serif;background:#0B1116;color:#E8EEF2">
            <div style="padding:24px;max-width:420px"><h1 style="font-size:20px">No connection</h1>
            <p style="opacity:.85;line-height:1.5">${getString(R.string.app_name)
                .replace("<", "&lt;")} needs a connection the first time it opens.
            After that, your trip, passes and saved maps open with no signal.</p>
            <p><a href="$home" style="display:inline-block;padding:12px 22px;border-radius:8px;
            background:#6FB8D6;color:#0B1116;text-decoration:none;font-weight:600">Try again</a></p></div>"""
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<String>, results: IntArray) {
        when (req) {
            REQ_GEO -> {
                // Either grant is enough, because the user may allow only approximate location.
                val ok = granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                geoAsk?.let { (origin, cb) ->
                    cb.invoke(origin, ok, false)
                }
                // The pending ask is cleared after its single answer, so its callback is never
                // invoked twice.
                geoAsk = null
            }
            REQ_NOTIF -> notifChanged()
            REQ_COMPANION -> {
                // With foreground location go on to the next step; otherwise the
                // page is told where things stand.
                if (CompanionLoc.foregroundGranted(this)) requestCompanionLocation()
                else bridge.emit(CompanionLoc.status(this).put("event", "companion"))
            }
            REQ_COMPANION_BG -> {
                // The sheet was answered either way; the page is told the state as
                // it now is.
                CompanionLoc.startListening(this)
                bridge.emit(CompanionLoc.status(this).put("event", "companion"))
            }
            REQ_MEDIA -> {
                val ask = mediaAsk
                mediaAsk = null
                if (ask != null) {
                    // Only the resources whose permission is now held are granted. If camera and
                    // microphone were asked for but only the microphone was allowed, the page gets
                    // audio alone.
                    val allowed = ask.resources.filter {
                        it in listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                            granted(androidPermission(it))
                    }
                    if (allowed.isEmpty()) ask.deny() else ask.grant(allowed.toTypedArray())
                }
            }
            REQ_MIC -> listen.permissionAnswered(
                granted(Manifest.permission.RECORD_AUDIO))
            else -> {}
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        // Other request codes are passed to the platform.
        if (req != REQ_FILE) return super.onActivityResult(req, res, data)
        val cb = filePick
        // The callback is dropped before it is answered, so it is answered at most once; null
        // tells the page the pick was cancelled.
        filePick = null
        cb?.onReceiveValue(picked(res, data))
    }

    private fun picked(res: Int, data: Intent?): Array<Uri>? {
        if (res != Activity.RESULT_OK || data == null) return null
        // A multiple selection arrives in clipData; a single pick may arrive only in data.
        data.clipData?.let { clip ->
            if (clip.itemCount > 0) return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
        return data.data?.let { arrayOf(it) }
    }

    /**
     * Full screen is left first, before any navigation is considered.
     */
    private fun handleBack() {
        if (fullView != null) {
            (web.webChromeClient as Chrome).onHideCustomView()
        } else if (!isOurs(web.url?.let(Uri::parse))) {
            // Off our site the page gets no say: plain history back.
            if (web.canGoBack()) web.goBack() else finish()
        } else {
            // The page may handle back itself first; only if it does not is the
            // history walked.
            web.evaluateJavascript(
                "(window.WFAppBack && window.WFAppBack()) === true",
            ) { handled ->
                if (handled != "true") {
                    // The script result comes back as a JSON string, so this is "true" only when
                    // the page's handler returned exactly true; "false", "null" or an error falls
                    // through to history.
                    if (web.canGoBack()) web.goBack() else finish()
                }
            }
        }
    }

    /**
     * This covers versions below 33, where the back-invoked dispatcher registered in onCreate is
     * unavailable.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() = handleBack()

    private var disclosure: AlertDialog? = null

    /** Starts the companion's location when background access is already granted;
     *  otherwise shows the disclosure first and asks from its "Continue" button.
     *  "Not now" tells the page the current status. */
    fun askCompanionLocation() {
        if (CompanionLoc.backgroundGranted(this)) {
            CompanionLoc.startListening(this)
            return
        }
        // The dialog is shown only once at a time; its dismiss listener clears the field again.
        if (isFinishing || disclosure != null) return
        val name = getString(R.string.app_name)
        disclosure = AlertDialog.Builder(this)
            .setTitle("Location for the companion")
            .setMessage("$name collects location data to suggest a meal or a " +
                "sight near you, to say when it is time to leave and to warn of " +
                "rain, even when the app is closed or not in use.\n\nYour " +
                "position is kept to about 100 m, sent only while the companion " +
                "is switched on, and forgotten after half a day. Switch the " +
                "companion off at any time under Agents → Companion.")
            .setPositiveButton("Continue") { _, _ -> requestCompanionLocation() }
            .setNegativeButton("Not now") { _, _ ->
                bridge.emit(CompanionLoc.status(this).put("event", "companion"))
            }
            .setOnDismissListener { disclosure = null }
            .show()
    }

    private fun requestCompanionLocation() {
        if (!CompanionLoc.foregroundGranted(this)) {
            requestPermissions(LOCATION, REQ_COMPANION)
        } else if (Build.VERSION.SDK_INT >= 29 && !CompanionLoc.backgroundGranted(this)) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                REQ_COMPANION_BG)
        } else {
            CompanionLoc.startListening(this)
        }
    }

    /** "play" when Google Play installed this copy; anything else is "direct". */
    fun installedFrom(): String {
        val pkg = try {
            if (Build.VERSION.SDK_INT >= 30)
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            else @Suppress("DEPRECATION") packageManager.getInstallerPackageName(packageName)
        } catch (_: Exception) { null }
        // A null installer, or any failure reading it, counts as "direct".
        return if (pkg == "com.android.vending") "play" else "direct"
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // Grants may have changed in Settings while we were away; the page is told
        // what is now true.
        CompanionLoc.startListening(this)
        bridge.emit(CompanionLoc.status(this).put("event", "companion"))
        notifChanged()
    }

    override fun onPause() {
        listen.endAll()
        // Cookies are written to storage now, so a session survives the process being killed while
        // paused.
        CookieManager.getInstance().flush()
        web.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        web.saveState(out)
    }

    override fun onDestroy() {
        disclosure?.dismiss()
        listen.endAll()
        bridge.close()
        // After a renderer crash the web view has already been removed and destroyed, so this
        // guard keeps it from being destroyed twice.
        if (web.parent != null) {
            root.removeView(web)
            web.destroy()
        }
        super.onDestroy()
    }

    companion object {
        /** An in-app path to open. */
        const val EXTRA_OPEN = "open"

        /**
         * These codes must stay distinct, because results are dispatched on them alone.
         */
        private const val REQ_FILE = 1
        private const val REQ_GEO = 2
        private const val REQ_MEDIA = 3
        private const val REQ_NOTIF = 4
        private const val REQ_COMPANION = 5
        private const val REQ_COMPANION_BG = 6
        private const val REQ_MIC = 7

        /** Fine and coarse location, asked for together. */
        private val LOCATION = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    }

    // ----------------------------------------------------- browser behaviour ---

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
            // Subframe navigations are never redirected out of the app; only top-level pages are
            // checked.
            if (!req.isForMainFrame) return false
            if (isOurs(req.url)) return false

            openOutside(req.url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // The bridge is offered only to the site's own pages.
            if (isOurs(url?.let(Uri::parse))) bridge.offer()
        }

        override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
            // Failed subresources are ignored. Only these network failures of the main page show
            // the offline screen; other errors, such as HTTP or TLS errors, leave the page as it
            // is.
            if (!req.isForMainFrame) return
            when (err.errorCode) {
                ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_IO, ERROR_TIMEOUT ->
                    showOffline()
            }
        }

        /** A killed renderer takes the web view with it; the activity is rebuilt. */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true tells WebView the app has handled the loss; returning false would end
            // the app process.
            root.removeView(web)
            web.destroy()
            recreate()
            return true
        }
    }

    private inner class Chrome : WebChromeClient() {

        /** <input type=file>. */
        @Suppress("DEPRECATION")
        override fun onShowFileChooser(
            view: WebView,
            cb: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean {
            // A chooser still open from before is answered with null before it is replaced, so the
            // earlier input is not left waiting.
            filePick?.onReceiveValue(null)
            filePick = cb

            // The page's accept list, with file extensions turned into mime types.
            // A page with no declaration gets everything.
            val mime = params.acceptTypes
                .flatMap { a ->
                    a.split(',').map { it.trim().lowercase() }.filter(String::isNotEmpty)
                        .map { if (it.startsWith('.'))
                            MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(it.drop(1)) ?: "*/*"
                            else it }
                }
                .distinct()

            val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            // One type fits in the intent's type. Several go in EXTRA_MIME_TYPES, which needs the
            // wildcard as the base type.
            if (mime.isEmpty() || mime.contains("*/*")) {
                pick.type = "*/*"
            } else if (mime.size == 1) {
                pick.type = mime[0]
            } else {
                pick.type = "*/*"   // narrowed by the extra below
                pick.putExtra(Intent.EXTRA_MIME_TYPES, mime.toTypedArray())
            }
            if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            return try {
                startActivityForResult(Intent.createChooser(pick, null), REQ_FILE); true
            } catch (_: ActivityNotFoundException) {
                // No chooser could start, so the field is cleared and onActivityResult never
                // answers this callback.
                filePick = null; false
            }
        }

        /** "Share my location" — our origin only, runtime asked only on demand. */
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            cb: GeolocationPermissions.Callback,
        ) {
            if (!isOurs(Uri.parse(origin))) {
                cb.invoke(origin, false, false); return
            }
            val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
            val coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (fine || coarse) { cb.invoke(origin, true, false); return }

            // One prompt at a time; a pending request is refused.
            geoAsk?.let { (o, c) -> c.invoke(o, false, false) }
            geoAsk = origin to cb
            requestPermissions(LOCATION, REQ_GEO)
        }

        /** The page asks for the microphone or camera. Our own pages get them,
         *  but only behind our own runtime prompt. */
        override fun onPermissionRequest(req: PermissionRequest) {
            if (!isOurs(req.origin)) { req.deny(); return }
            val wanted = req.resources.filter {
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }
            if (wanted.isEmpty()) { req.deny(); return }
            val missing = wanted.map(::androidPermission).filterNot(::granted)
            if (missing.isEmpty()) { req.grant(wanted.toTypedArray()); return }

            // A still-pending media ask is denied before it is replaced, so each request gets an
            // answer.
            mediaAsk?.deny()
            mediaAsk = req
            requestPermissions(missing.toTypedArray(), REQ_MEDIA)
        }

        override fun onPermissionRequestCanceled(req: PermissionRequest) {
            // The request is compared by identity, so a cancelled request never clears a newer
            // one.
            if (mediaAsk === req) mediaAsk = null
        }

        /** A video inside the page takes the whole screen, as in a browser. */
        override fun onShowCustomView(view: View, done: CustomViewCallback) {
            // Only one full-screen view at a time; a second is handed back at once.
            if (fullView != null) { done.onCustomViewHidden(); return }
            fullView = view
            fullViewDone = done
            root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            web.visibility = View.GONE
        }

        override fun onHideCustomView() {
            fullView?.let(root::removeView)
            fullView = null
            web.visibility = View.VISIBLE
            // The page is shown again before WebView is told the custom view is gone.
            fullViewDone?.onCustomViewHidden()
            fullViewDone = null
        }
    }
}
