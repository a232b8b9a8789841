/*
 * Turns push messages into notices on the phone. New tokens are saved, flagged as pending and
 * handed to Registrador. Each incoming message, like the test notice from probar, goes through
 * avisar. avisar picks the serious or the common channel from the type's group and adds three
 * reply buttons aimed at AckReceiver. It then posts the notice and either hands it to
 * SirenaService (serious) or plays the short sound (common). Last, it may read the notice aloud,
 * depending on the voice settings.
 */
package com.brivenor.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Recibe los avisos del servicio (Firebase) y los tokens nuevos de este celular. */
class AvisosService : FirebaseMessagingService() {

    /**
     * The token is stored and flagged as pending before registrarSiHaceFalta runs, so that call
     * already sees both values.
     */
    override fun onNewToken(token: String) {
        val p = Prefs(this)
        p.tokenPush = token
        p.pushPendiente = true
        Registrador.registrarSiHaceFalta(this)
    }

    override fun onMessageReceived(m: RemoteMessage) {
        // Missing keys become empty strings. A missing or non-numeric evento_id becomes 0, which
        // the tests treat as a notice with no event to answer.
        val d = m.data
        avisar(this, d["tipo"] ?: "", d["titulo"] ?: "", d["texto"] ?: "",
            d["evento_id"]?.toIntOrNull() ?: 0)
    }

    companion object {
        const val CANAL_GRAVE = "ddr_grave"
        const val CANAL_AVISOS = "ddr_avisos"

        /** Sin sonido propio: la sirena o el aviso corto los pone [Reproductor]. */
        fun crearCanales(ctx: Context) {
            // Calling createNotificationChannel again with an existing id does not recreate the
            // channel, so this runs on every notice without side effects.
            val nm = ctx.getSystemService(NotificationManager::class.java)
            listOf(
                NotificationChannel(CANAL_GRAVE, "Alarmas graves", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CANAL_AVISOS, "Avisos", NotificationManager.IMPORTANCE_DEFAULT)
            ).forEach { it.setSound(null, null); nm.createNotificationChannel(it) }
        }

        /** Aviso de prueba: sigue el mismo camino que uno que llega, sin evento. */
        fun probar(ctx: Context, tipo: String) = avisar(ctx, tipo, "🧪 Aviso de prueba",
            if (tipo == "DISPARO") "Disparo de alarma" else "Alarma armada", 0)

        fun avisar(ctx: Context, tipo: String, titulo: String, texto: String, evento: Int) {
            // The channels are created here too, because a push can arrive before MainActivity has
            // ever run.
            crearCanales(ctx)
            val grave = Prefs.grupo(tipo) == "disparos"
            // The id keeps the low 28 bits of the clock and adds 1, so it is never 0 and at most
            // 268435456. It is both the notification id and the request code of the open intent,
            // so every notice gets its own PendingIntent.
            val idAviso = (System.currentTimeMillis() and 0xfffffff).toInt() + 1
            val abrir = PendingIntent.getActivity(ctx, idAviso,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val nb = NotificationCompat.Builder(ctx, if (grave) CANAL_GRAVE else CANAL_AVISOS)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(titulo.ifBlank { "DDR Alarma" })
                .setContentText(texto)
                .setContentIntent(abrir)
                .setAutoCancel(true)
                .setPriority(if (grave) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            listOf("recibido" to "✋ Recibido", "voy" to "🚗 Voy", "policia" to "🚓 Llamé a la policía")
                .forEachIndexed { n, (que, etiqueta) ->
                    val i = Intent(ctx, AckReceiver::class.java).setAction(AckReceiver.ACCION)
                        .putExtra(AckReceiver.EXTRA_EVENTO, evento)
                        .putExtra(AckReceiver.EXTRA_QUE, que)
                        .putExtra(AckReceiver.EXTRA_ID_AVISO, idAviso)
                    // Each button needs its own request code. Otherwise FLAG_UPDATE_CURRENT would
                    // overwrite the extras of the other buttons. With idAviso 10 the codes are 30,
                    // 31 and 32. Even the largest id times 3 plus 2 still fits in an Int.
                    nb.addAction(0, etiqueta, PendingIntent.getBroadcast(ctx, idAviso * 3 + n, i,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }
            // Only serious notices get the alarm category and the full-screen intent, which can
            // turn the screen on.
            if (grave) nb.setCategory(NotificationCompat.CATEGORY_ALARM).setFullScreenIntent(abrir, true)
            val notif = nb.build()
            NotificationManagerCompat.from(ctx).notify(idAviso, notif)

            // The built notification goes to SirenaService, which the tests show it uses as its
            // foreground notification.
            if (grave) SirenaService.sonar(ctx, tipo, idAviso, notif) else Reproductor.aviso(ctx)
            val p = Prefs(ctx)
            // The spoken text joins title and body with ". ", using the volume from the settings.
            if (p.vozQuiere(tipo)) Voz.hablar(ctx, "$titulo. $texto", p.vozVolumen())
        }
    }
}
