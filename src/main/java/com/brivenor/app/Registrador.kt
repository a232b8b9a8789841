package com.brivenor.app

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Registra este celular en TODOS los equipos de la cuenta, para que cada uno le
 * mande avisos.
 */
object Registrador {

    /** Pide el token de Firebase y lo guarda si cambió. */
    fun pedirToken(ctx: Context, luego: ((String) -> Unit)? = null) {
        try {
            // Failures are logged and leave the saved token as it was.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { t ->
                if (!t.isNullOrBlank()) {
                    val p = Prefs(ctx)
                    // The pending flag is set only when the token changes, so receiving the same
                    // token again does not re-register. luego still runs either way.
                    if (p.tokenPush != t) { p.tokenPush = t; p.pushPendiente = true }
                    luego?.invoke(t)
                }
            }
        } catch (e: Exception) { Log.w("DDR", "sin Firebase: ${e.message}") }
    }

    /** Si hay token y sesión y falta registrar, lo registra en todos los equipos. */
    fun registrarSiHaceFalta(ctx: Context, forzar: Boolean = false) {
        val p = Prefs(ctx)
        val sesion = p.sesion
        val fcm = p.tokenPush
        if (sesion.isBlank() || fcm.isBlank()) return
        // forzar skips only the pending check. A session and a token are still required.
        if (!forzar && !p.pushPendiente) return
        // Runs on the IO dispatcher, and the caller returns before any network call finishes.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val equipos = Api.equipos(sesion)
                var ok = 0
                for (i in 0 until equipos.length()) {
                    val cid = equipos.getJSONObject(i).optString("central_id")
                    if (cid.isBlank()) continue
                    try { Api.registrarCelular(sesion, cid, fcm); ok++ }
                    catch (e: Exception) { Log.w("DDR", "no pude registrar $cid: ${e.message}") }
                }
                // Cleared when at least one equipo accepted the token, or when the account has
                // none. If every attempt fails, it stays pending for the next call.
                if (ok > 0 || equipos.length() == 0) p.pushPendiente = false
                Log.d("DDR", "push registrado en $ok equipos")
            } catch (e: Exception) { Log.w("DDR", "registro de push: ${e.message}") }
        }
    }
}
