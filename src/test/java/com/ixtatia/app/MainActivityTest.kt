/*
 * Checks MainActivity under Robolectric through AppStart's launch and waitSearch helpers. Server
 * starts real loopback HTTP servers that answer every path with a fixed status and record each
 * requested URL in asked, so a test can assert the exact order in which the activity probed
 * servers. Tests that pass network = false keep the activity from searching. They then drive the
 * WebView's clients, dialogs, permission results and key events directly, and read back views,
 * preferences, toasts and started intents.
 */
package com.ixtatia.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.*
import android.widget.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixtatia.app.AppStart.Companion.app
import com.ixtatia.app.AppStart.Companion.launch
import com.ixtatia.app.AppStart.Companion.prefs
import com.ixtatia.app.AppStart.Companion.shown
import com.ixtatia.app.AppStart.Companion.text
import com.ixtatia.app.AppStart.Companion.waitSearch
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Every Server made in a test is kept here, so stopServers can stop them even when an
     * assertion failed first.
     */
    private val servers = mutableListOf<HttpServer>()
    /**
     * It is synchronized because the servers' handler threads append to it while the test thread
     * reads it.
     */
    private val asked = Collections.synchronizedList(mutableListOf<String>())

    /** Servidor de casa en loopback: responde [code] y anota cada petición. */
    inner class Server(var code: Int) {
        val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { servers += it }
        val base = "http://127.0.0.1:${http.address.port}"
        init {
            // The full URL is recorded before the response; -1 sends the status with no body.
            http.createContext("/") { asked += base + it.requestURI; it.sendResponseHeaders(code, -1); it.close() }
            http.start()
        }
    }

    @Before
    fun defaultServerStaysOnThisMachine() = assertEquals("127.0.0.1", System.getProperty("https.proxyHost"))

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    private fun known() = prefs().getString("known_urls", "")!!.split("\n")
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)
    private fun MainActivity.web() = shadowOf(webView())
    private fun MainActivity.dot() = (findViewById<View>(R.id.statusDot).background as ColorDrawable).color

    @Test
    fun job1_findsTheFirstServerThatAnswersShowsItsSiteAndLearnsIt() {
        val saved = Server(404)
        // It is stopped right away, so its port refuses connections and it never records a
        // request.
        val refused = Server(200).apply { http.stop(0) }
        val found = Server(302)
        // There are seven learned URLs; the asked assertion shows the search stops at the 302
        // server, so the third server and the k hosts get no request.
        val learned = listOf(refused.base, found.base, Server(200).base) + (4..7).map { "http://k$it" }
        prefs().edit().putString("known_urls", learned.joinToString("\n")).commit()
        val activity = launch(saved.base)
        // The status reads searching straight after launch, before waitSearch lets the result
        // through.
        assertEquals(activity.getString(R.string.status_searching), activity.text(R.id.statusText))
        waitSearch(activity)

        // The saved server's 404 is rejected, the refused server leaves no record, and the 302 is
        // accepted; every probe targets /mobile.php.
        assertEquals(listOf("${saved.base}/mobile.php", "${found.base}/mobile.php"), asked)
        assertEquals("${found.base}/mobile.php", activity.web().lastLoadedUrl)
        assertEquals(activity.getString(R.string.server_connected_toast, found.base), ShadowToast.getTextOfLatestToast())
        // The found server becomes server_url and heads known_urls, followed by the first five
        // other learned URLs: refused, the 200 server, k4, k5 and k6. So k7 drops out and six
        // remain.
        assertEquals(listOf(found.base, found.base) + (learned - found.base).take(5), listOf(prefs().getString("server_url", null)) + known())
        // The online status and dot colour are checked only after onPageFinished, which the test
        // calls by hand because no page really loads.
        activity.web().webViewClient.onPageFinished(null, "")
        assertEquals(activity.getString(R.string.status_online, found.base), activity.text(R.id.statusText))
        assertEquals(activity.getColor(R.color.dot_online), activity.dot())
    }

    @Test
    fun job2_nothingAnswersShowsTheOfflineScreenAndRetrySearchesAgain() {
        val server = Server(500)
        val activity = launch(server.base)
        waitSearch(activity)
        assertTrue(activity.shown(R.id.errorView) && !activity.shown(R.id.webView))
        assertEquals(activity.getString(R.string.offline_msg, server.base), activity.text(R.id.errorText))
        // Both the saved server and BuildConfig.DEFAULT_SERVER_URL were tried, in that order, one
        // per line.
        val tried = "${server.base}/mobile.php\n${BuildConfig.DEFAULT_SERVER_URL}/mobile.php"
        assertEquals(activity.getString(R.string.offline_tried, tried), activity.text(R.id.errorTried))
        assertEquals(activity.getColor(R.color.dot_offline), activity.dot())

        // With the new code the same server now answers 200, so the retry's search succeeds on it.
        server.code = 200
        activity.click(R.id.btnRetry)
        waitSearch(activity)
        assertEquals("${server.base}/mobile.php", activity.web().lastLoadedUrl)
        assertTrue(activity.shown(R.id.webView) && !activity.shown(R.id.errorView))
    }

    @Test
    fun job3_noNetworkShowsTheOfflineScreenAtOnceAndAsksNothing() {
        val activity = launch(Server(200).base, network = false)
        // Without a network the retry shows the offline screen and status at once, and no server
        // is asked.
        activity.click(R.id.btnRetry)
        assertTrue(activity.shown(R.id.errorView))
        assertEquals(activity.getString(R.string.status_offline_toast, prefs().getString("server_url", null)), activity.text(R.id.statusText))
        assertEquals(emptyList<String>(), asked)
    }

    @Test
    fun job4_networkComingBackSearchesAgain() {
        val server = Server(200)
        val activity = launch(server.base, network = false)
        // Giving the network internet and then sending CONNECTIVITY_ACTION is enough to start a
        // new search.
        AppStart.setNetwork()
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitSearch(activity)
        assertEquals("${server.base}/mobile.php", activity.web().lastLoadedUrl)
        assertFalse(activity.shown(R.id.errorView))
    }

    /** Abre Ajustes con [button], escribe [text] y pulsa [which]; devuelve lo que el campo mostraba. */
    private fun MainActivity.settings(button: Int, text: String, which: Int): String {
        click(button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's custom view is the EditText, which holds the current server URL when the
        // dialog opens.
        val input = shadowOf(dialog).view as EditText
        val shown = input.text.toString()
        input.setText(text)
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shown
    }

    @Test
    fun job5_settingsDialogSavesTheServerAndSearchesWithItFirst() {
        val old = Server(200)
        val typed = Server(200)
        val activity = launch(old.base)
        waitSearch(activity)
        activity.web().webViewClient.onPageFinished(null, "")
        val status = activity.text(R.id.statusText)

        // Cancel saves nothing, and a blank entry confirmed with OK is ignored; server_url, the
        // status line and known_urls stay unchanged, and both dialogs showed the old URL.
        assertEquals(old.base, activity.settings(R.id.btnSettings, typed.base, DialogInterface.BUTTON_NEGATIVE))
        assertEquals(old.base, activity.settings(R.id.btnSettings2, " ", DialogInterface.BUTTON_POSITIVE))
        assertEquals(listOf(old.base, status, old.base), listOf(prefs().getString("server_url", null), activity.text(R.id.statusText)) + known())

        // Surrounding spaces are trimmed, and the typed URL becomes server_url ahead of old in
        // known_urls.
        activity.settings(R.id.btnSettings, " ${typed.base} ", DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(typed.base, typed.base, old.base), listOf(prefs().getString("server_url", null)) + known())
        waitSearch(activity)
        // The first request is the launch-time probe of old; the new search asks typed first and
        // stops there.
        assertEquals(listOf("${old.base}/mobile.php", "${typed.base}/mobile.php"), asked)
        assertEquals("${typed.base}/mobile.php", activity.web().lastLoadedUrl)
    }

    @Test
    fun job6_reloadButtonAndPullToRefreshReloadTheWebView() {
        val activity = launch(null, network = false)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        activity.click(R.id.btnReload)
        swipe.isRefreshing = true
        // The pull listener is read from SwipeRefreshLayout's mListener field by reflection so
        // that a pull can be simulated.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // One reload comes from the button and one from the pull; onPageFinished must then end the
        // refresh spinner.
        assertEquals(2, activity.web().reloadInvocations)
        activity.web().webViewClient.onPageFinished(null, "")
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun job7_progressBarFollowsTheLoadAndMainFrameErrorsShowTheOfflineScreen() {
        val activity = launch("http://127.0.0.1:8000", network = false)
        val webView = activity.webView()
        val client = activity.web().webViewClient
        client.onPageStarted(null, "", null)
        activity.web().webChromeClient.onProgressChanged(null, 60)
        assertTrue(activity.shown(R.id.progressBar) && activity.findViewById<ProgressBar>(R.id.progressBar).progress == 60)

        // A dynamic proxy answers every WebResourceRequest call with main, so isForMainFrame
        // reports whether the error hit the main frame.
        val request = { main: Boolean -> Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> main } as WebResourceRequest }
        val http = { main: Boolean, code: Int -> { client.onReceivedHttpError(webView, request(main), WebResourceResponse(null, null, code, "x", null, null)) } }
        val load = { main: Boolean -> { client.onReceivedError(webView, request(main), object : WebResourceError() {
            override fun getErrorCode() = 0
            override fun getDescription() = ""
        }) } }
        // Only main-frame errors go offline, and of the HTTP codes tried only 404, 500 and 503 do
        // so. A main-frame 401, a subframe 404 and a subframe load failure keep the page.
        val cases = listOf(http(true, 401) to false, http(false, 404) to false, load(false) to false,
            http(true, 404) to true, http(true, 500) to true, http(true, 503) to true, load(true) to true)
        for ((error, offline) in cases) {
            client.onPageStarted(null, "", null)
            error()
            client.onPageFinished(null, "")
            // Offline means three things together: the error view is shown, the WebView is hidden,
            // and the dot has the offline colour.
            assertEquals(offline, activity.shown(R.id.errorView) && !activity.shown(R.id.webView) && activity.dot() == activity.getColor(R.color.dot_offline))
        }
        // A clean load after the offline cases hides both the progress bar and the offline screen
        // again.
        client.onPageStarted(null, "", null)
        client.onPageFinished(null, "")
        assertFalse(activity.shown(R.id.progressBar) || activity.shown(R.id.errorView))

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        // The client is expected to cancel the load on an untrusted certificate.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate("", "", "", ""), ""))
        assertTrue(cancelled)
    }

    @Test
    fun job8_linksLeaveTheAppUnlessOnTheServersHost() {
        val activity = launch("http://127.0.0.1:8000", network = false)
        // This drops intents started during launch, so each check sees only what
        // shouldOverrideUrlLoading started.
        shadowOf(activity).clearNextStartedActivities()
        // A tel: link and another host return true and start ACTION_VIEW with that URL. A path on
        // the saved server's host and port returns false and starts nothing.
        for ((url, leaves) in listOf("tel:123" to true, "https://example.org/" to true, "http://127.0.0.1:8000/a" to false)) {
            assertEquals(leaves, activity.web().webViewClient.shouldOverrideUrlLoading(activity.webView(), url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(if (leaves) Intent.ACTION_VIEW to url else null, started?.let { it.action to it.dataString })
        }
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun job9_fileInputOpensTheChooserAndHandsThePickedFileToThePage() {
        val activity = launch(null, network = false)
        val picked = Uri.parse("content://docs/1")
        val given = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        val choose = { activity.web().webChromeClient.onShowFileChooser(null, { given += it?.toList() }, params) }
        // The first result is OK and carries picked; the second is a cancel with no data. They
        // must reach the callback as a one-item list and as null.
        for (result in listOf(Intent().setData(picked), null)) {
            assertTrue(choose())
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(chooser, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        assertEquals(listOf(listOf(picked), null), given)

        // With checkActivities on, starting an activity that nothing handles throws. The chooser
        // cannot open, so onShowFileChooser returns false and a toast says why.
        shadowOf(app).checkActivities(true)
        assertFalse(choose())
        assertEquals(activity.getString(R.string.file_picker_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun job10_pageGetsLocationOnlyWithThePermissionElseTheAppsSettingsOpen() {
        val activity = launch(null, network = false)
        // Launch alone requests location permission with request code 1001.
        val requested = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, requested.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in requested.requestedPermissions)
        shadowOf(activity).clearNextStartedActivities()

        val answers = mutableListOf<Boolean>()
        val prompt = { activity.web().webChromeClient.onGeolocationPermissionsShowPrompt("o") { _, allow, _ -> answers += allow } }
        val settingsOpened = {
            val started = shadowOf(activity).nextStartedActivity
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.location_perm_missing) &&
                started.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS && started.data == Uri.parse("package:${app.packageName}")
        }
        prompt()
        assertTrue(settingsOpened())
        // The reset makes the next check see a toast raised by the permission result, not the
        // earlier one.
        ShadowToast.reset()
        // -1 is PERMISSION_DENIED for each entry. A denial also opens the app's settings page, and
        // it never calls the prompt's callback.
        activity.onRequestPermissionsResult(1001, requested.requestedPermissions, intArrayOf(-1, -1))
        assertTrue(settingsOpened())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        prompt()
        // Without the permission the page gets false, and with it true; once the permission is
        // granted, no settings screen opens.
        assertEquals(listOf(false, true), answers)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun job11_backGoesBackInThePageElseLeavesTheApp() {
        val activity = launch(null, network = false)
        activity.web().pushEntryToHistory("http://h/1")
        activity.web().pushEntryToHistory("http://h/2")
        val back = {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        back()
        // With history, the first press goes back inside the WebView and the activity stays open.
        assertEquals(1 to false, activity.web().goBackInvocations to activity.isFinishing)
        back()
        // goBackInvocations stays at 1 because the second press, with no history left, finishes
        // the activity instead.
        assertEquals(1 to true, activity.web().goBackInvocations to activity.isFinishing)
    }
}
