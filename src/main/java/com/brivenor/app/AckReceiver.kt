/*
 * Handles the broadcast fired when the user answers the siren notification. It reads the event id,
 * answer and notification id, stops the siren, then posts the answer to the server on an IO
 * coroutine. Back on the main thread it shows the result, removes the notification and finishes
 * the pending broadcast.
 */
package com.brivenor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recibe la respuesta a la notificación de sirena. Avisa al servidor
 * y calla la sirena.
 */
class AckReceiver : BroadcastReceiver() {

    companion object {
        const val ACCION = "com.brivenor.app.ACK"
        const val EXTRA_EVENTO = "evento_id"
        const val EXTRA_QUE = "accion"
        const val EXTRA_ID_AVISO = "id_aviso"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != ACCION) return

        val eventoId = intent.getIntExtra(EXTRA_EVENTO, 0)
        // A missing answer falls back to "recibido", which the toast reports with the "lo viste"
        // message.
        val que = intent.getStringExtra(EXTRA_QUE) ?: "recibido"
        val idAviso = intent.getIntExtra(EXTRA_ID_AVISO, -1)

        // Sin sesión no hay token: no avisamos.
        val token = Prefs(ctx).sesion
        // An event id of 0 means the extra was absent, since getIntExtra returns the default 0.
        if (eventoId <= 0 || token.isBlank()) {
            Toast.makeText(ctx, "Abrí la app para responder este aviso", Toast.LENGTH_SHORT).show()
            return
        }

        // Callar la sirena antes de avisar al servidor.
        SirenaService.parar(ctx)

        // goAsync keeps the broadcast alive past onReceive, so finish runs only after the request
        // has succeeded or failed.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            val texto = try {
                Api.ack(token, eventoId, que)
                when (que) {
                    "voy" -> "🚗 Avisaste que vas"
                    "policia" -> "🚓 Avisaste que llamaste"
                    else -> "✋ Avisaste que lo viste"
                }
            } catch (e: Exception) {
                "No se pudo avisar: ${e.message ?: "sin conexión"}"
            }
            withContext(Dispatchers.Main) {
                Toast.makeText(ctx, texto, Toast.LENGTH_SHORT).show()
                // Sacar el aviso de la barra de notificaciones.
                try {
                    // -1 means no notification id was sent, so nothing is cancelled.
                    if (idAviso != -1) NotificationManagerCompat.from(ctx).cancel(idAviso)
                } catch (_: Exception) {}
                pending.finish()
            }
        }
    }
}
