package com.brivenor.app

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Servicio en primer plano que mantiene sonando la sirena del celular y se
 * detiene solo cuando la sirena termina.
 */
class SirenaService : Service() {

    // startId de la última sirena pedida: solo su fin detiene el servicio.
    private var ultimoInicio = 0

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * ACCION_SONAR is the only action that plays sound. Any other action, including ACCION_PARAR
     * or a null intent, stops the sound and ends the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACCION_SONAR -> {
                ultimoInicio = startId
                val tipo = intent.getStringExtra(EXTRA_TIPO) ?: "DISPARO"
                // startForeground rejects id 0, so the default is 1.
                val idAviso = intent.getIntExtra(EXTRA_ID, 1)
                // This notification is used when sonar() did not set one beforehand.
                val propia = notificacionActual ?: NotificationCompat.Builder(this, AvisosService.CANAL_GRAVE)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle("🚨 Alarma")
                    .setContentText("Sonando en el celular")
                    .build()
                // After startForegroundService the service must call startForeground promptly. A
                // failure here is swallowed so the siren still plays.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(idAviso, propia,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                    } else {
                        startForeground(idAviso, propia)
                    }
                } catch (_: Exception) {}
                // The service stays alive until the siren ends on its own, hits the time cap, or
                // the preference is off, which ends it at once.
                Reproductor.sirena(this, tipo) { pararYSalir(startId) }
            }
            else -> pararYSalir()
        }
        // The service is not recreated after being killed, since a redelivered siren would replay
        // an old alarm.
        return START_NOT_STICKY
    }

    private fun pararYSalir(inicio: Int = ultimoInicio) {
        // La sirena anterior, cortada por una nueva, no saca al servicio de primer plano.
        if (inicio != ultimoInicio) return
        Reproductor.detener()
        // DETACH leaves the notification visible after the service leaves the foreground.
        try { stopForeground(STOP_FOREGROUND_DETACH) } catch (_: Exception) {}
        stopSelf()
    }

    override fun onDestroy() {
        Reproductor.detener()
        super.onDestroy()
    }

    companion object {
        const val ACCION_SONAR = "com.brivenor.app.SIRENA_SONAR"
        const val ACCION_PARAR = "com.brivenor.app.SIRENA_PARAR"
        const val EXTRA_TIPO = "tipo"
        const val EXTRA_ID = "id_aviso"

        // Notificación a mostrar al pasar a primer plano; se escribe desde
        // otro hilo antes de arrancar el servicio.
        @Volatile var notificacionActual: Notification? = null

        fun sonar(ctx: Context, tipo: String, idAviso: Int,
                  notif: Notification) {
            // This is set before starting so onStartCommand can read it. It is never cleared, so
            // later starts reuse the last notification.
            notificacionActual = notif
            val i = Intent(ctx, SirenaService::class.java)
                .setAction(ACCION_SONAR)
                .putExtra(EXTRA_TIPO, tipo)
                .putExtra(EXTRA_ID, idAviso)
            try {
                ContextCompat.startForegroundService(ctx, i)
            } catch (_: Exception) {
                // Si ni siquiera pudo arrancarse el servicio (por ejemplo,
                // el sistema bloqueó el inicio en segundo plano), no voy
                // a perder el aviso: lo reproduzco directo, sin la
                // notificación propia.
                Reproductor.sirena(ctx, tipo)
            }
        }

        fun parar(ctx: Context) {
            // The sound stops here directly, so it stops even if the service is not running or
            // cannot be started.
            Reproductor.detener()
            try {
                ctx.startService(Intent(ctx, SirenaService::class.java).setAction(ACCION_PARAR))
            } catch (_: Exception) {}
        }
    }
}
