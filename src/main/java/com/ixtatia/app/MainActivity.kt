/*
 * Hosts one WebView that shows a server's mobile.php page. The server is chosen at runtime from a
 * saved URL, from URLs that answered before, and from a build default. findAndLoad probes the
 * candidates on a worker thread with plain HTTP requests, then posts back to the main thread to
 * store the first one that answers and load it. When there is no network or no candidate answers,
 * showOffline replaces the WebView with an error panel that lists the URLs tried. The WebView
 * clients report progress, failures and file-chooser or geolocation requests back to the activity,
 * and a connectivity receiver registered between onResume and onPause retries the search.
 */
package com.ixtatia.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class MainActivity : Activity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var statusDot: View
    private lateinit var statusText: TextView
    private lateinit var errorView: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var errorTried: TextView

    /**
     * Pending callback from onShowFileChooser. It is held until onActivityResult delivers the
     * picked files under uploadFileCode, then cleared so the callback is answered only once.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private val uploadFileCode = 101

    /**
     * Carries worker-thread results from findAndLoad back to the main thread, where the views and
     * searchingServer are changed.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Allows one server search at a time. It is set before the worker starts and cleared in the
     * posted result, so a retry, a receiver event or a settings save during a search is ignored.
     */
    private var searchingServer = false
    private var loadFailed = false  // la carga en curso falló: onPageFinished deja la vista sin conexión

    // Anti-blanco: reintentar al recuperar red (WiFi/datos) sin relanzar la app.
    private val connectivityReceiver = object : BroadcastReceiver() {
        // Acts only on the legacy connectivity broadcast, and only while the error panel is
        // visible, so a network change during normal browsing does not restart the search.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                if (hasNetwork() && errorView.visibility == View.VISIBLE) {
                    findAndLoad()
                }
            }
        }
    }

    // ---------- Preferencias y URL ----------
    private fun prefs() = getSharedPreferences("app", MODE_PRIVATE)
    /**
     * Returns the trimmed saved server base URL, or an empty string when none is stored.
     */
    private fun savedUrl(): String = (prefs().getString("server_url", "") ?: "").trim()
    private fun saveServerUrl(url: String) =
        prefs().edit().putString("server_url", url.trim()).apply()
    /**
     * Known URLs are stored as one newline-joined string, and blank entries are dropped on read.
     */
    private fun knownUrls(): List<String> {
        return (prefs().getString("known_urls", "") ?: "")
            .split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    }
    /**
     * Puts url first, removes duplicates and keeps six. For example, storing B into [A, B, C]
     * gives [B, A, C], so the most recently connected server is probed early.
     */
    private fun storeKnown(url: String) {
        val list = (listOf(url) + knownUrls()).distinct().take(6)
        prefs().edit().putString("known_urls", list.joinToString("\n")).apply()
    }
    /**
     * Collects each probe URL that failed in the current search, one per line. findAndLoad clears
     * it and showOffline displays it.
     */
    private val triedUrls = StringBuffer()

    // Candidatos: guardada (si existe) + aprendidas + por defecto, sin repetidos.
    private fun candidates(): List<String> {
        // Probe order is the saved URL, then learned URLs, then the build default. distinct keeps
        // the first occurrence, so a URL that appears in several sources is probed at its earliest
        // position, and at most eight URLs are probed.
        val list = listOf(savedUrl()).filterTo(ArrayList()) { it.isNotEmpty() }
        list.addAll(knownUrls())
        list.add(BuildConfig.DEFAULT_SERVER_URL)
        return list.distinct().take(8)
    }

    /**
     * Returns null for a URL without a host or when parsing throws.
     */
    private fun hostOf(url: String) = runCatching { Uri.parse(url).host }.getOrNull()

    // ---------- Ciclo de vida ----------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every lateinit view field below is assigned right after inflation, before any client or
        // listener that reads it is attached.
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        swipeLayout = findViewById(R.id.swipeLayout)
        statusDot = findViewById(R.id.statusDot)
        statusText = findViewById(R.id.statusText)
        errorView = findViewById(R.id.errorView)
        errorText = findViewById(R.id.errorText)
        errorTried = findViewById(R.id.errorTried)

        swipeLayout.setColorSchemeResources(R.color.header)

        // JavaScript and DOM storage are enabled for the web app. Mixed-content compatibility mode
        // lets an HTTPS page load some HTTP subresources.
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = true
            allowFileAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setGeolocationEnabled(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Asks for location at startup so that later geolocation prompts from the page can be
        // answered from the current grant.
        requestWebLocationPermission()

        webView.webViewClient = object : WebViewClient() {
            // Schemes other than http and https, such as tel: or mailto:, are handed to another
            // app and kept out of the WebView. The exception is swallowed when no app handles
            // them.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val scheme = Uri.parse(url).scheme
                if (scheme != "http" && scheme != "https") {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
                    return true
                }
                // A link whose host differs from the saved server's host opens externally,
                // provided the build default URL has a parseable host. Same-host links return
                // false and load inside the WebView.
                val hostMain = hostOf(savedUrl())
                val hostTarget = hostOf(url)
                if (hostMain != hostTarget && hostOf(BuildConfig.DEFAULT_SERVER_URL) != null) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
                    return true
                }
                return false
            }

            // Clears the failure flag at each new page start, so onPageFinished keeps the offline
            // panel only when an error came after this start.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loadFailed = false
                progressBar.progress = 0
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                swipeLayout.isRefreshing = false
                // onPageFinished also fires after a failed load, and returning here keeps the
                // panel that showOffline just displayed.
                if (loadFailed) return
                if (errorView.visibility == View.VISIBLE) {
                    errorView.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                }
                val cur = savedUrl()
                if (cur.isNotEmpty()) setStatus(R.color.dot_online, getString(R.string.status_online, cur))
            }

            // Errors in subresources such as images or scripts are ignored. Only a failing
            // top-level document switches to the offline panel.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) showOffline()
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse,
            ) {
                // Only these three status codes on the main frame count as the server being down.
                // Any other error code still renders the server's own page.
                if (request.isForMainFrame && errorResponse.statusCode in listOf(404, 500, 503)) {
                    showOffline()
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
            }
            override fun onShowFileChooser(
                webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?,
            ): Boolean {
                // The callback is stored before launching so onActivityResult can answer it. When
                // params are null, true is returned and the callback stays stored.
                uploadMessage = filePathCallback
                val intent = fileChooserParams?.createIntent() ?: return true
                try {
                    startActivityForResult(intent, uploadFileCode)
                } catch (_: Exception) {
                    // If the launch fails, the callback is dropped and false tells the WebView
                    // that no chooser was shown.
                    uploadMessage = null
                    toast(getString(R.string.file_picker_failed)); return false
                }
                return true
            }
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback
            ) {
                // Answers the page at once from the app's current permission. The false argument
                // means the decision is not retained, so the page asks again next time, and a
                // missing permission opens the app's settings screen.
                val granted = hasLocationPermission()
                callback.invoke(origin, granted, false)
                if (!granted) {
                    toast(getString(R.string.location_perm_missing))
                    openAppPermissions()
                }
            }
        }

        // Reload and pull-to-refresh only reload the current page, while Retry runs the full
        // server search again.
        findViewById<Button>(R.id.btnReload).setOnClickListener { webView.reload() }
        findViewById<Button>(R.id.btnSettings).setOnClickListener { showSettingsDialog() }
        findViewById<Button>(R.id.btnRetry).setOnClickListener { findAndLoad() }
        findViewById<Button>(R.id.btnSettings2).setOnClickListener { showSettingsDialog() }
        swipeLayout.setOnRefreshListener { webView.reload() }

        // Starts the initial server search. No page loads until a candidate answers.
        findAndLoad()
    }

    // ---------- Estado (indicador discreto) ----------
    private fun setStatus(colorRes: Int, text: String) {
        statusDot.setBackgroundResource(colorRes)
        statusText.text = text
    }

    // ---------- Conexión: anti-blanco ----------
    /**
     * Una sincronización = un check de red + una búsqueda del servidor en hilo
     * trabajador (NUNCA en el hilo UI, así evita ANR). Se recorre la lista de
     * candidatos (guardada + aprendidas + por defecto) hasta encontrar uno que
     * responda con un código 2xx o 3xx.
     */
    private fun findAndLoad() {
        // A search already in progress absorbs repeated calls from Retry, the receiver or the
        // settings dialog.
        if (searchingServer) return
        // Without a network, no probing happens and triedUrls still holds the previous search's
        // list for the error panel.
        if (!hasNetwork()) {
            showOffline()
            return
        }
        searchingServer = true
        setStatus(R.color.dot_unknown, getString(R.string.status_searching))
        triedUrls.setLength(0)
        // The candidate list is read on the main thread before the worker starts, and the worker
        // uses only this snapshot.
        val candidates = candidates()

        // Probes one candidate at a time and stops at the first reachable one. Each probe allows
        // 3.5 s to connect plus 3.5 s to read, so eight unresponsive candidates can take roughly
        // 56 seconds.
        Thread {
            var chosen: String? = null
            for (c in candidates) {
                if (isReachable(c)) { chosen = c; break }
            }
            // Runs on the main thread because it updates views, preferences and searchingServer.
            uiHandler.post {
                searchingServer = false
                if (chosen != null) {
                    saveServerUrl(chosen!!)
                    storeKnown(chosen!!)              // aprende/persiste para la próxima vez
                    toast(getString(R.string.server_connected_toast, chosen))
                    // The chosen base is saved first, so later host checks and the status text use
                    // it. The page loaded is the base plus /mobile.php, the same path that was
                    // probed.
                    loadSite("${chosen}/mobile.php")
                } else {
                    setStatus(R.color.dot_offline, getString(R.string.status_offline_toast, ""))
                    showOffline()
                }
            }
        }.start()
    }

    /**
     * A base counts as reachable when GET base/mobile.php returns 200–399 after redirects. For
     * example, a 302 to a login page passes, while a 404 or a connection error records the URL in
     * triedUrls and returns false.
     */
    private fun isReachable(base: String): Boolean {
        val url = "$base/mobile.php"
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 3500
        conn.readTimeout = 3500
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        useDefaultTrust(conn)
        // Disconnects before rethrowing so a failed request releases its connection. The outer
        // catch then records the URL.
        val code = try { conn.responseCode } catch (e: Exception) { conn.disconnect(); throw e }
        val ok = code in 200..399
        if (!ok) triedUrls.append(url).append('\n')
        conn.disconnect()
        ok
        } catch (_: Exception) { triedUrls.append(url).append('\n'); false }
    }

    /**
     * Sets the platform default socket factory and hostname verifier on an HTTPS connection.
     * Non-HTTPS connections are left unchanged, and failures of the setters are ignored.
     */
    private fun useDefaultTrust(conn: HttpURLConnection) {
        if (conn is HttpsURLConnection) {
            try {
                conn.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
                conn.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
            } catch (_: Exception) {}
        }
    }

    /**
     * Checks the network again because the search result arrives later. Otherwise it hides the
     * error panel and shows the WebView before loading.
     */
    private fun loadSite(url: String) {
        if (!hasNetwork()) { showOffline(); return }
        errorView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        webView.loadUrl(url)
    }

    // ---------- Red ----------
    private fun hasNetwork(): Boolean {
        // Returns true only when the active network reports the internet capability. No active
        // network, or no capabilities for it, gives false.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return net.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ---------- Error ----------
    private fun showOffline() {
        // Setting loadFailed stops a following onPageFinished from hiding this panel.
        loadFailed = true
        progressBar.visibility = View.GONE
        swipeLayout.isRefreshing = false
        webView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
        errorText.text = getString(R.string.offline_msg, baseForError())
        // The tried line is filled only when the last search recorded failures, and is blank
        // otherwise.
        val tried = triedUrls.toString().trim()
        errorTried.text = if (tried.isNotEmpty()) getString(R.string.offline_tried, tried) else ""
        setStatus(R.color.dot_offline, getString(R.string.status_offline_toast, savedUrl()))
    }

    private fun baseForError(): String = savedUrl()

    // ---------- Configuración ----------
    private fun showSettingsDialog() {
        // The field is prefilled with the saved URL. An empty entry on save changes nothing.
        val input = EditText(this)
        input.setSingleLine(true)
        input.setText(savedUrl())
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_title))
            .setMessage(getString(R.string.settings_msg))
            .setView(input)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                val v = input.text.toString().trim()
                if (v.isNotEmpty()) {
                    // The typed URL is saved and learned before probing, so it is probed first.
                    // The search can still pick another candidate if this one does not answer.
                    saveServerUrl(v)              // PERMANENTE: sobrevive a reinicios/actualizaciones
                    storeKnown(v)
                    findAndLoad()
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        dialog.show()
    }

    // ---------- Subida de archivos ----------
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the file-chooser request is handled here. parseResult gives null on cancel, and
        // that null still answers and clears the callback so the page can open the chooser again.
        if (requestCode == uploadFileCode) {
            uploadMessage?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            )
            uploadMessage = null
        }
    }

    // ---------- Navegación atrás ----------
    @Suppress("DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back steps through the WebView history first and leaves the activity only when there is
        // no history.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack(); return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private val locationPerms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Before API 23 permissions are granted at install. From API 23 on, either fine or coarse
     * location is enough.
     */
    private fun hasLocationPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return locationPerms.any { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }
    @Suppress("DEPRECATION")
    private fun requestWebLocationPermission() {
        // Request code 1001 is matched in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasLocationPermission()) requestPermissions(locationPerms, 1001)
    }
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If the startup request ends without location permission, a toast is shown and the app's
        // settings screen opens.
        if (requestCode == 1001 && !hasLocationPermission()) {
            toast(getString(R.string.location_perm_missing))
            openAppPermissions()
        }
    }
    /**
     * runCatching swallows the failure when no settings activity can be started.
     */
    private fun openAppPermissions() {
        runCatching {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the current page URL under the key "url" in the saved state.
        outState.putString("url", webView.url)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Registered only while the activity is in the foreground, so automatic retries happen
        // only when the user can see them.
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
    override fun onPause() {
        super.onPause()
        // runCatching covers unregistering a receiver that is not registered, which throws
        // IllegalArgumentException.
        runCatching { unregisterReceiver(connectivityReceiver) }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
