/*
 * Shows the service's web page in a WebView and gives its scripts the Puente object under the name
 * "Android". A splash covers the page until a load finishes. A failed main-page load shows a
 * no-connection panel whose button reloads the service. At startup it also creates the notice
 * channels, prepares the voice, asks for the push token and registers, and may show a one-time
 * battery dialog. The remaining public methods are phone actions the page reaches through the
 * bridge, as the tests show: permissions, settings, QR scanning, pages, theme, vibration and
 * keeping the screen on.
 */
package com.brivenor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.WindowCompat
import com.brivenor.app.databinding.ActivityMainBinding
import com.google.zxing.integration.android.IntentIntegrator
import org.json.JSONObject

/** La pantalla de la app: la web del servicio con el [Puente] para pedirle cosas al celular. */
class MainActivity : Activity() {

    /**
     * Assigned first thing in onCreate. It is public because the tests reach the web view and
     * panels through it.
     */
    lateinit var b: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        AvisosService.crearCanales(this)

        b.web.settings.javaScriptEnabled = true
        b.web.settings.domStorageEnabled = true
        // The page finds the bridge as window.Android, and the tests fetch it by that same name.
        b.web.addJavascriptInterface(Puente(this), "Android")
        b.web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Any finished load hides the splash, and nothing shows it again.
                b.splash.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Solo la página principal: un recurso que falla no tapa la web.
                if (!req.isForMainFrame) return
                // The WebView's own error text is kept so the user can tell the cause.
                b.txtSinRed.text = "No hay conexión con el servidor (${err.description})."
                b.sinRed.visibility = View.VISIBLE
            }
        }
        b.btnReintentar.setOnClickListener {
            b.sinRed.visibility = View.GONE
            // Retry always reloads the service root, not the address that failed.
            b.web.loadUrl(Api.servicio)
        }
        b.web.loadUrl(Api.servicio)

        Voz.preparar(this)
        // One registration runs right away with whatever token is already stored. The callback
        // registers again once a token comes back.
        Registrador.pedirToken(this) { Registrador.registrarSiHaceFalta(this) }
        Registrador.registrarSiHaceFalta(this)
        avisoDeBateria()
    }

    /** Una sola vez, mientras el ahorro de batería pueda demorar los avisos. */
    private fun avisoDeBateria() {
        val p = Prefs(this)
        // The flag is saved before the dialog shows, so even dismissing it counts as seen.
        if (p.avisoBateriaVisto || sinAhorroDeBateria()) return
        p.avisoBateriaVisto = true
        AlertDialog.Builder(this)
            .setTitle("Ahorro de batería")
            .setMessage("Para que las alarmas lleguen con la pantalla apagada, sacá a la app del ahorro de batería.")
            .setPositiveButton("Ajustes") { _, _ -> abrirAjustesDeBateria() }
            .setNegativeButton("Ahora no", null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the page's history first and only leaves the app when there is none.
        if (b.web.canGoBack()) b.web.goBack() else super.onBackPressed()
    }

    fun tienePermisoDeAvisos(): Boolean =
        if (Build.VERSION.SDK_INT >= 33)
            /**
             * From API 33 notices need a runtime permission. Before that, only the app-wide switch
             * can block them.
             */
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        else NotificationManagerCompat.from(this).areNotificationsEnabled()

    fun pedirPermisoDeAvisos() {
        // The permission result is not handled here. The page can ask estadoCelular again to learn
        // the outcome.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        else abrir(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
    }

    /** Avisos a pantalla completa: desde Android 14 el usuario puede quitarlos. */
    fun puedePrenderLaPantalla(): Boolean =
        Build.VERSION.SDK_INT < 34 || getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    fun pedirPrenderLaPantalla() {
        // Below API 34 there is nothing to ask for, since puedePrenderLaPantalla is always true
        // there.
        if (Build.VERSION.SDK_INT >= 34) abrir(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:$packageName")))
    }

    fun sinAhorroDeBateria(): Boolean =
        getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)

    fun abrirAjustesDeBateria() {
        try {
            // This opens the per-app dialog. If no activity handles it, the general list opens
            // instead, and abrir shows a toast if that fails too.
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        } catch (_: Exception) {
            abrir(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
    }

    /** Versión del WebView del sistema. */
    fun getVersionWeb(): String = WebView.getCurrentWebViewPackage()?.versionName ?: ""

    fun escanearQR() {
        IntentIntegrator(this).setPrompt("Apuntá al código QR").setBeepEnabled(false).initiateScan()
    }

    /** Lo leído vuelve a la página por window.onQR(texto). */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled scan or an unrelated result has no contents, so the page is not called.
        val texto = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.contents ?: return
        // quote turns the text into a JavaScript string literal, so EQ-"12" arrives as
        // "EQ-\"12\"". The window.onQR check avoids a script error on pages without a handler.
        b.web.evaluateJavascript("window.onQR && window.onQR(${JSONObject.quote(texto)})", null)
    }

    fun abrirPagina(url: String) {
        startActivity(Intent(this, PaginaActivity::class.java).putExtra(PaginaActivity.EXTRA_URL, url))
    }

    fun abrirAfuera(url: String) = abrir(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    fun aplicarTema(tema: String) {
        // Any value other than "oscuro" gives the light theme.
        val oscuro = tema == "oscuro"
        val fondo = getColor(if (oscuro) R.color.fondo_oscuro else R.color.fondo_claro)
        window.statusBarColor = fondo
        window.navigationBarColor = fondo
        b.raiz.setBackgroundColor(fondo)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Light bars mean dark icons, which suit the light background.
            isAppearanceLightStatusBars = !oscuro
            isAppearanceLightNavigationBars = !oscuro
        }
    }

    fun vibrar(ms: Int) {
        // Zero or negative durations are ignored.
        if (ms <= 0) return
        getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createOneShot(ms.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
    }

    fun mantenerPantalla(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun abrir(i: Intent) {
        // Any failure to start, such as no app for the intent, becomes a short toast instead of a
        // crash.
        try { startActivity(i) } catch (_: Exception) {
            Toast.makeText(this, "No se pudo abrir", Toast.LENGTH_SHORT).show()
        }
    }
}
