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
 * El arranque de la app aquí (no es un test; `mvn test` no lo incluye):
 *   mvn -B -q test -Dtest=AppStart -Dserver.url=http://127.0.0.1:PUERTO
 * Hace la parte de Android y nada más: marca la red como disponible, guarda
 * -Dserver.url como lo guarda el diálogo de Ajustes, abre MainActivity con el
 * intent del lanzador, espera a que acabe la búsqueda e imprime la pantalla.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launch(System.getProperty("server.url"))
        waitSearch(activity)
        val text = { id: Int -> activity.findViewById<TextView>(id).text }
        println("estado: " + text(R.id.statusText))
        ShadowToast.getTextOfLatestToast()?.let { println("aviso: $it") }
        if (activity.findViewById<View>(R.id.errorView).visibility == View.VISIBLE) {
            println("pantalla sin conexión: " + text(R.id.errorText) + "\n" + text(R.id.errorTried))
        } else {
            println("WebView: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
    }

    companion object {
        val app: Application get() = RuntimeEnvironment.getApplication()

        /** Red disponible (la red por defecto de Robolectric no tiene capacidades). */
        fun setNetwork() {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }

        fun launch(serverUrl: String?, network: Boolean = true): MainActivity {
            if (network) setNetwork()
            if (serverUrl != null) app.getSharedPreferences("app", 0).edit().putString("server_url", serverUrl).commit()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        }

        /** Espera a que el hilo de búsqueda entregue su resultado al hilo principal. */
        fun waitSearch(activity: MainActivity) {
            val searching = activity.getString(R.string.status_searching)
            val toasts = ShadowToast.shownToastCount()
            val status = activity.findViewById<TextView>(R.id.statusText)
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                if (status.text != searching || ShadowToast.shownToastCount() > toasts) return
                Thread.sleep(25)
            }
        }
    }
}
