/*
 * Starts the app under Robolectric. launch gives the shadowed ConnectivityManager an active
 * network with internet, stores the server.url property as server_url in the "app" preferences,
 * and builds MainActivity from the launcher intent. waitSearch then pumps the main looper until
 * the activity's searchingServer flag clears. start prints the status, the latest toast, and
 * either the offline texts or the WebView's last URL. MainActivityTest reuses these helpers.
 */
package com.ixtatia.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * El arranque de la app (no es un test): mvn -B -q test -Dtest=AppStart -Dserver.url=URL
 * Hace la parte de Android: red disponible, -Dserver.url guardada como en Ajustes,
 * MainActivity abierta con el intent del lanzador; espera la búsqueda e imprime la pantalla.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Without -Dserver.url nothing is stored, so the server_url already saved stays as it was.
        val activity = launch(System.getProperty("server.url"))
        waitSearch(activity)
        println("estado: " + activity.text(R.id.statusText))
        ShadowToast.getTextOfLatestToast()?.let { println("aviso: $it") }
        if (activity.shown(R.id.errorView)) {
            println("pantalla sin conexión: " + activity.text(R.id.errorText) + "\n" + activity.text(R.id.errorTried))
        } else {
            println("WebView: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
    }

    companion object {
        val app: Application get() = RuntimeEnvironment.getApplication()
        fun prefs() = app.getSharedPreferences("app", 0)
        fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
        fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

        /** Red disponible (la red por defecto de Robolectric no tiene capacidades). */
        fun setNetwork() {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }

        fun launch(serverUrl: String?, network: Boolean = true): MainActivity {
            if (network) setNetwork()
            // commit stores the value synchronously, before the activity is created and reads it.
            if (serverUrl != null) prefs().edit().putString("server_url", serverUrl).commit()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // setup takes the activity through create, start, resume and visible before returning
            // it.
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        }

        /** Espera a que el hilo de búsqueda entregue su resultado al hilo principal. */
        fun waitSearch(activity: MainActivity) {
            val searching = MainActivity::class.java.getDeclaredField("searchingServer").apply { isAccessible = true }
            // This allows at most 400 rounds of 25 ms, about 10 s; if the flag is still set after
            // that, the method returns without failing.
            repeat(400) {
                // Idling first applies whatever the search thread posted to the main looper, and
                // only then is the flag read.
                shadowOf(Looper.getMainLooper()).idle()
                if (!searching.getBoolean(activity)) return
                Thread.sleep(25)
            }
        }
    }
}
