package com.brivenor.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Lo que la web puede pedirle al celular.
 *
 * Las llamadas vienen desde un hilo de la página, no del de pantalla, así que
 * todo lo que toca la interfaz pasa por [runOnUiThread].
 */
class Puente(private val act: MainActivity) {

    /**
     * A new Prefs on every access. All of them use the same "ddr" file, so values written from
     * Registrador are seen here.
     */
    private val prefs get() = Prefs(act)

    /** Versión de la app del celular. */
    @JavascriptInterface
    fun version(): String = "8.0"

    /** El token de Firebase de este celular, para recibir notificaciones. Vacío si aún no llega. */
    @JavascriptInterface
    fun tokenPush(): String {
        val t = prefs.tokenPush
        // Returns the current value at once, possibly empty. The request only saves the token for
        // a later call.
        if (t.isBlank()) Registrador.pedirToken(act)
        return t
    }

    /** La web avisa el token de sesión para que el celular se registre en todos los equipos. */
    @JavascriptInterface
    fun sesion(token: String?) {
        val t = token ?: ""
        // Compared before writing. Sending the same session again does not mark it pending again;
        // only a different non-blank session starts a registration.
        val cambio = prefs.sesion != t
        prefs.sesion = t
        // With no session there is nothing to register with, so nothing is left pending.
        if (t.isBlank()) prefs.pushPendiente = false
        else if (cambio) { prefs.pushPendiente = true; Registrador.registrarSiHaceFalta(act) }
    }

    /** Ajustes de voz (los manda la web). */
    @JavascriptInterface
    fun ajustes(json: String?) {
        // Malformed JSON is ignored and the previous settings stay.
        try { prefs.ajustes = JSONObject(json ?: "{}") } catch (_: Exception) {}
    }

    /** Qué está andando en este celular. */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun estadoCelular(): String = JSONObject()
        .put("avisos", act.tienePermisoDeAvisos())
        .put("pantalla", act.puedePrenderLaPantalla())
        .put("bateria", act.sinAhorroDeBateria())
        .put("sirena", prefs.sirena)
        .put("token", prefs.tokenPush.isNotBlank())
        .put("version", "8.0")
        .put("web", act.getVersionWeb())
        .put("android", Build.VERSION.SDK_INT)
        .toString()

    @JavascriptInterface
    fun pedirPermisoAvisos() = act.runOnUiThread { act.pedirPermisoDeAvisos() }

    @JavascriptInterface
    fun abrirPantallaCompleta() = act.runOnUiThread { act.pedirPrenderLaPantalla() }

    @JavascriptInterface
    fun abrirBateria() = act.runOnUiThread { act.abrirAjustesDeBateria() }

    @JavascriptInterface
    fun setSirena(on: Boolean) {
        prefs.sirena = on
        // Turning the siren off also stops one already sounding. Turning it on plays nothing by
        // itself.
        if (!on) SirenaService.parar(act)
    }

    /** Apaga la sirena y la voz que estén sonando. */
    @JavascriptInterface
    fun pararSonido() { SirenaService.parar(act); Voz.callar() }

    /** Dispara un aviso de prueba 8 segundos después, para poder apagar la
     *  pantalla antes de recibirlo. */
    @JavascriptInterface
    fun probarAviso(tipo: String?) {
        // Any type other than "DISPARO", including null, is tested as "ARMADA_TOTAL".
        val t = if (tipo == "DISPARO") "DISPARO" else "ARMADA_TOTAL"
        act.runOnUiThread {
            Toast.makeText(act, "En 8 segundos llega el aviso de prueba. Podés apagar la pantalla.", Toast.LENGTH_LONG).show()
            // Posted on the decor view so the delayed call runs on the main thread after the
            // toast.
            act.window.decorView.postDelayed({ AvisosService.probar(act, t) }, 8000L)
        }
    }

    /** Abre el lector de códigos QR. */
    @JavascriptInterface
    fun escanearQR() = act.runOnUiThread { act.escanearQR() }

    /** Escribe el reporte al caché, lo empaqueta (FileProvider) y abre el
     *  menú de compartir del sistema. */
    @JavascriptInterface
    fun compartirArchivo(nombre: String?, contenido: String?) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes "_". So
        // "../a b.html" becomes ".._a_b.html" and stays inside the reportes folder.
        val fn = (nombre ?: "reporte.html").replace(Regex("[^A-Za-z0-9._-]"), "_")
        val texto = contenido ?: ""
        act.runOnUiThread {
            try {
                val dir = File(act.cacheDir, "reportes").apply { mkdirs() }
                val f = File(dir, fn)
                // A report with the same name overwrites the previous one.
                f.writeText(texto, Charsets.UTF_8)
                val uri = FileProvider.getUriForFile(act, act.packageName + ".archivos", f)
                val mime = if (fn.endsWith(".html")) "text/html" else "*/*"
                val i = Intent(Intent.ACTION_SEND).apply {
                    type = mime
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "Reporte de avisos · DDR Alarma")
                    // The read grant lets the chosen app open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                act.startActivity(Intent.createChooser(i, "Enviar el reporte"))
            } catch (e: Exception) {
                Toast.makeText(act, "No se pudo compartir el reporte", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun compartirTexto(texto: String?) = act.runOnUiThread {
        try {
            act.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto ?: ""),
                "Compartir"))
        } catch (_: Exception) {}
    }

    @JavascriptInterface
    fun copiar(texto: String?) = act.runOnUiThread {
        try {
            val cb = act.getSystemService(ClipboardManager::class.java)
            cb.setPrimaryClip(ClipData.newPlainText("DDR", texto ?: ""))
        } catch (_: Exception) {}
    }

    @JavascriptInterface
    fun abrirPagina(url: String?) = act.runOnUiThread { act.abrirPagina(url ?: "") }

    @JavascriptInterface
    fun abrirUrl(url: String?) = act.runOnUiThread { act.abrirAfuera(url ?: "") }

    /** La web avisa el tema (claro/oscuro). */
    @JavascriptInterface
    fun tema(v: String?) = act.runOnUiThread { act.aplicarTema(v ?: "claro") }

    /** Leer un texto en voz alta con la voz del celular. */
    @JavascriptInterface
    fun hablar(texto: String?, vol: Double, genero: String?) = Voz.hablar(act, texto ?: "", vol.toFloat(), genero ?: "f")

    @JavascriptInterface
    fun vibrar(ms: Int) = act.runOnUiThread { act.vibrar(ms) }

    @JavascriptInterface
    fun pantallaPrendida(on: Boolean) = act.runOnUiThread { act.mantenerPantalla(on) }

    /** Abre la pantalla de permisos del sistema para esta app. */
    @JavascriptInterface
    fun abrirAjustesApp() = act.runOnUiThread {
        try {
            act.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + act.packageName)))
        } catch (_: Exception) {}
    }
}
