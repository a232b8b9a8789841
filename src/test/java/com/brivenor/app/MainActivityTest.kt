/*
 * Robolectric tests of MainActivity and of the bridge calls the page makes. They cover splash,
 * error and retry, back navigation and the one-time battery dialog. They also cover the phone
 * status report, permissions and settings, sirena and voice controls, sharing, copying, pages, QR,
 * theme, vibration and screen-on. Most tests start the activity with arrancar and act only through
 * puente, as the page would.
 */
package com.brivenor.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A minimal request that differs only in whether it is for the main page.
     */
    private fun pedido(principal: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(Api.servicio)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The error a failed name lookup would give.
     */
    private val sinConexion = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun arrancaConSplashCargaLaWebYReintentaSinRed() {
        val a = arrancar()
        val web = shadowOf(a.b.web)
        // The first load is the service address, with the splash still covering it.
        assertEquals("https://servicio.example/", web.lastLoadedUrl)
        assertEquals(View.VISIBLE, a.b.splash.visibility)
        // el aviso de batería, una sola vez
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertTrue(Prefs(a).avisoBateriaVisto)

        web.webViewClient.onPageFinished(a.b.web, Api.servicio)
        assertEquals(View.GONE, a.b.splash.visibility)

        // An error in a secondary resource leaves the panel hidden. Only a main-page error shows
        // it with the error text.
        web.webViewClient.onReceivedError(a.b.web, pedido(false), sinConexion)
        assertEquals(View.GONE, a.b.sinRed.visibility)
        web.webViewClient.onReceivedError(a.b.web, pedido(true), sinConexion)
        assertEquals(View.VISIBLE, a.b.sinRed.visibility)
        assertTrue(a.b.txtSinRed.text.contains("ERR_NAME_NOT_RESOLVED"))

        // A blank page is loaded first, so lastLoadedUrl proves that retry reloaded the service.
        a.b.web.loadUrl("about:blank")
        a.b.btnReintentar.performClick()
        assertEquals(View.GONE, a.b.sinRed.visibility)
        assertEquals(Api.servicio, web.lastLoadedUrl)

        // atrás: primero la historia de la página
        web.setCanGoBack(true)
        // With history, back goes back in the page and the activity stays open.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        web.setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)

        // The seen flag persists, so a second launch shows no dialog.
        ShadowAlertDialog.reset()
        arrancar()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun elPuenteDiceElEstadoDelCelular() {
        val a = arrancar()
        // On a fresh phone every check is false, and the web version is empty because no WebView
        // package is set.
        var e = JSONObject(puente(a).estadoCelular())
        assertFalse(e.getBoolean("avisos"))
        assertFalse(e.getBoolean("bateria"))
        assertFalse(e.getBoolean("token"))
        // el NotificationManager de Robolectric no da permiso de pantalla completa
        assertFalse(e.getBoolean("pantalla"))
        assertEquals("", e.getString("web"))

        // After granting each condition, the status shows them all true. The android field is the
        // SDK level the tests run on.
        shadowOf(a.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        Prefs(a).tokenPush = "tok"
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "131.0" })
        e = JSONObject(puente(a).estadoCelular())
        assertTrue(e.getBoolean("avisos") && e.getBoolean("bateria") && e.getBoolean("token"))
        assertTrue(e.getBoolean("sirena"))
        assertEquals("131.0", e.getString("web"))
        assertEquals(35, e.getInt("android"))
    }

    @Test
    fun abrePermisosYAjustes() {
        val a = arrancar()
        val sa = shadowOf(a)
        val p = puente(a)
        // On the test SDK, notices use the runtime permission and full-screen notices open their
        // own settings screen.
        p.pedirPermisoAvisos()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, sa.lastRequestedPermission.requestedPermissions.single())
        p.abrirPantallaCompleta()
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, sa.nextStartedActivity.action)
        // The battery request targets this app's package.
        p.abrirBateria()
        sa.nextStartedActivity.let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            assertEquals("package:com.brivenor.app", it.dataString)
        }
        p.abrirAjustesApp()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, sa.nextStartedActivity.action)
    }

    @Test
    fun apagaYParaLaSirenaYLaVoz() {
        conSonidos()
        val a = arrancar()
        val voz = vozLista(a)
        val p = puente(a)
        // Turning the sirena off saves it and sends ACCION_PARAR. Turning it on starts no service.
        p.setSirena(false)
        assertFalse(Prefs(a).sirena)
        assertEquals(SirenaService.ACCION_PARAR, shadowOf(a.application).nextStartedService.action)
        p.setSirena(true)
        assertTrue(Prefs(a).sirena)
        assertNull(shadowOf(a.application).nextStartedService)

        Reproductor.sirena(a, "DISPARO")
        shadowOf(a.mainLooper).idle()
        assertTrue(Reproductor.sonando)
        // pararSonido stops both the sirena and the voice.
        p.pararSonido()
        assertFalse(Reproductor.sonando)
        assertTrue(voz.isStopped)
    }

    @Test
    fun guardaLosAjustesDeVoz() {
        val a = arrancar()
        val p = puente(a)
        val prefs = Prefs(a)
        // With "armado" off, DESARMADA is silent, while DISPARO and an unknown type still speak.
        p.ajustes("""{"vozTipos":{"armado":false},"vozVol":0.3}""")
        assertFalse(prefs.vozQuiere("DESARMADA"))
        assertTrue(prefs.vozQuiere("DISPARO") && prefs.vozQuiere("RARO"))
        assertEquals(0.3f, prefs.vozVolumen(), 0.001f)
        // uno mal formado no borra los anteriores
        p.ajustes("{vozVol:")
        assertEquals(0.3f, prefs.vozVolumen(), 0.001f)
        // "voz" false turns voice off for every type, and a volume of 0 is raised to 0.05.
        p.ajustes("""{"voz":false,"vozVol":0}""")
        assertFalse(prefs.vozQuiere("DISPARO"))
        assertEquals(0.05f, prefs.vozVolumen(), 0.001f)
    }

    @Test
    fun comparteUnReporteYUnTextoYCopia() {
        val a = arrancar()
        val sa = shadowOf(a)
        val p = puente(a)
        // "/" and spaces in the name become "_", so "../a b.html" is saved as ".._a_b.html" inside
        // the reports folder. The shared intent comes inside a chooser and grants read permission
        // on the content URI.
        p.compartirArchivo("../a b.html", "<p>hola</p>")
        val envio = sa.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/html", envio.type)
        val uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.brivenor.app.archivos/reportes/.._a_b.html", uri.toString())
        assertEquals("<p>hola</p>", File(a.cacheDir, "reportes/.._a_b.html").readText())
        assertTrue(envio.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        p.compartirTexto("Equipo 12")
        val texto = sa.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Equipo 12", texto.getStringExtra(Intent.EXTRA_TEXT))

        // copiar puts the text on the clipboard as the first item.
        p.copiar("EQ-12")
        assertEquals("EQ-12", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun abrePaginasAdentroYAfuera() {
        val a = arrancar()
        val sa = shadowOf(a)
        // Pages from the bridge open inside the app, load the given address and close with their
        // button.
        puente(a).abrirPagina("https://servicio.example/ayuda")
        val i = sa.nextStartedActivity
        assertEquals(PaginaActivity::class.java.name, i.component!!.className)
        val pagina = Robolectric.buildActivity(PaginaActivity::class.java, i).setup().get()
        assertEquals("https://servicio.example/ayuda", shadowOf(pagina.findViewById<android.webkit.WebView>(R.id.webPagina)).lastLoadedUrl)
        pagina.findViewById<TextView>(R.id.btnCerrarPagina).performClick()
        assertTrue(pagina.isFinishing)

        // abrirUrl hands the address to another app through ACTION_VIEW.
        puente(a).abrirUrl("https://otro.example/")
        sa.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://otro.example/", it.dataString)
        }
    }

    @Test
    fun leeUnQrYSeLoDaALaPagina() {
        val a = arrancar()
        // The scan is a ZXing SCAN request. The quotes in the result must reach the page escaped.
        puente(a).escanearQR()
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", pedido.intent.action)
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "EQ-\"12\""))
        assertEquals("window.onQR && window.onQR(\"EQ-\\\"12\\\"\")", shadowOf(a.b.web).lastEvaluatedJavascript)
    }

    @Test
    fun temaVozVibracionYPantalla() {
        val a = arrancar()
        val p = puente(a)
        // The theme colors the status bar, the navigation bar and the root background.
        p.tema("oscuro")
        val oscuro = a.getColor(R.color.fondo_oscuro)
        assertEquals(oscuro, a.window.statusBarColor)
        assertEquals(oscuro, (a.b.raiz.background as ColorDrawable).color)
        p.tema("claro")
        assertEquals(a.getColor(R.color.fondo_claro), a.window.navigationBarColor)

        val voz = vozLista(a)
        // hablar drops the emoji and speaks at the given volume.
        p.hablar("🚨 Hola", 0.5, "m")
        assertEquals("Hola", voz.lastSpokenText)
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams()!!.getFloat("volume"), 0.001f)

        p.vibrar(300)
        assertEquals(300L, shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds)

        // The keep-screen-on flag is added, then removed.
        p.pantallaPrendida(true)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        p.pantallaPrendida(false)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }
}
