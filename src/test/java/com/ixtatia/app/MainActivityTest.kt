package com.ixtatia.app

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.ixtatia.app.AppStart.Companion.app
import com.ixtatia.app.AppStart.Companion.launch
import com.ixtatia.app.AppStart.Companion.waitSearch
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Servidor de casa en loopback: responde [code] y anota cada petición. */
    inner class Server(var code: Int) {
        val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${http.address.port}"
        init {
            http.createContext("/") { ex -> asked += base + ex.requestURI; ex.sendResponseHeaders(code, -1); ex.close() }
            http.start()
            servers += http
        }
    }
    private val servers = mutableListOf<HttpServer>()
    private val asked = java.util.Collections.synchronizedList(mutableListOf<String>())

    @Before
    fun defaultServerStaysOnThisMachine() = assertEquals("127.0.0.1", System.getProperty("https.proxyHost"))

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    private fun prefs() = app.getSharedPreferences("app", 0)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.dot() = (findViewById<View>(R.id.statusDot).background as ColorDrawable).color

    @Test
    fun job1_findsSavedServerShowsItsSiteAndRemembersIt() {
        val server = Server(200)
        prefs().edit().putString("known_urls", (1..6).joinToString("\n") { "http://k$it" }).commit()
        val activity = launch(server.base)
        assertEquals(activity.getString(R.string.status_searching), activity.text(R.id.statusText))
        waitSearch(activity)

        assertEquals("${server.base}/mobile.php", shadowOf(activity.webView()).lastLoadedUrl)
        assertEquals(activity.getString(R.string.server_connected_toast, server.base), ShadowToast.getTextOfLatestToast())
        assertEquals(server.base, prefs().getString("server_url", null))
        assertEquals(listOf(server.base) + (1..5).map { "http://k$it" }, prefs().getString("known_urls", "")!!.split("\n"))

        shadowOf(activity.webView()).webViewClient.onPageFinished(activity.webView(), "${server.base}/mobile.php")
        assertEquals(activity.getString(R.string.status_online, server.base), activity.text(R.id.statusText))
        assertEquals(activity.getColor(R.color.dot_online), activity.dot())
    }

    @Test
    fun job1_triesSavedThenLearnedAndTakesTheFirstThatAnswers() {
        val saved = Server(404)
        val refused = Server(200).apply { http.stop(0) }
        val redirect = Server(302)
        val later = Server(200)
        prefs().edit().putString("known_urls", listOf(refused, redirect, later).joinToString("\n") { it.base }).commit()
        waitSearch(launch(saved.base))

        assertEquals(listOf("${saved.base}/mobile.php", "${redirect.base}/mobile.php"), asked)
        assertEquals(redirect.base, prefs().getString("server_url", null))
        assertEquals(listOf(redirect, refused, later).map { it.base }, prefs().getString("known_urls", "")!!.split("\n"))
    }

    @Test
    fun job2_nothingAnswersShowsOfflineScreenAndRetrySearchesAgain() {
        val server = Server(500)
        val activity = launch(server.base)
        waitSearch(activity)

        assertTrue(activity.visible(R.id.errorView) && !activity.visible(R.id.webView))
        assertEquals(activity.getString(R.string.offline_msg, server.base), activity.text(R.id.errorText))
        val tried = "${server.base}/mobile.php\n${BuildConfig.DEFAULT_SERVER_URL}/mobile.php"
        assertEquals(activity.getString(R.string.offline_tried, tried), activity.text(R.id.errorTried))
        assertEquals(activity.getColor(R.color.dot_offline), activity.dot())

        server.code = 200
        activity.findViewById<View>(R.id.btnRetry).performClick()
        waitSearch(activity)
        assertEquals("${server.base}/mobile.php", shadowOf(activity.webView()).lastLoadedUrl)
        assertTrue(activity.visible(R.id.webView) && !activity.visible(R.id.errorView))
    }

    @Test
    fun job3_noNetworkShowsOfflineScreenAtOnceAndAsksNothing() {
        val activity = launch(Server(200).base, network = false)
        activity.findViewById<View>(R.id.btnRetry).performClick()

        assertTrue(activity.visible(R.id.errorView))
        assertEquals("", activity.text(R.id.errorTried))
        assertNotEquals(activity.getString(R.string.status_searching), activity.text(R.id.statusText))
        assertEquals(emptyList<String>(), asked)
    }

    @Test
    fun job4_networkComingBackSearchesAgain() {
        val server = Server(200)
        val activity = launch(server.base, network = false)
        AppStart.setNetwork()
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitSearch(activity)

        assertEquals("${server.base}/mobile.php", shadowOf(activity.webView()).lastLoadedUrl)
        assertFalse(activity.visible(R.id.errorView))
    }

    @Test
    fun job8_linksLeaveTheAppUnlessOnTheServersHost() {
        val activity = launch("http://127.0.0.1:8000", network = false)
        val webView = activity.webView()
        shadowOf(activity).clearNextStartedActivities()
        for ((url, leaves) in listOf("tel:123" to true, "https://example.org/" to true, "http://127.0.0.1:8000/a" to false)) {
            assertEquals(leaves, shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(if (leaves) Intent.ACTION_VIEW to url else null, started?.let { it.action to it.dataString })
        }
    }
}
