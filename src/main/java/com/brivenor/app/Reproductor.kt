package com.brivenor.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Only one MediaPlayer exists at a time. Every playback goes through reproducir(), which first
 * stops whatever is sounding.
 */
object Reproductor {

    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var cortar: Runnable? = null
    private var alTerminar: (() -> Unit)? = null

    // Tope para no quedar sonando indefinidamente si algo no termina.
    private const val MAX_MS = 180_000L   // 3 minutos

    private fun recurso(ctx: Context, res: Int): Uri =
        Uri.parse("android.resource://${ctx.packageName}/$res")

    /**
     * Suena la sirena del celular en loop y avisa cuando termina (o se cortó
     * sola por tope). Si la sirena está desactivada en las preferencias,
     * avisa enseguida sin sonar.
     */
    fun sirena(ctx: Context, tipo: String, cuandoTermine: (() -> Unit)? = null) {
        // With the siren turned off in the preferences, the callback runs at once, so a caller
        // waiting for the end never hangs.
        if (!Prefs(ctx).sirena) { cuandoTermine?.invoke(); return }
        val res = if (tipo == "BOTON_PANICO") R.raw.panico else R.raw.sirena_real
        reproducir(ctx, recurso(ctx, res), volumen = 1.0f, repetir = true, comoAlarma = true)
        // This is assigned after reproducir() because reproducir() calls detener() first, which
        // would fire and clear a callback set earlier. If playback could not start, it runs now.
        if (player == null) cuandoTermine?.invoke() else alTerminar = cuandoTermine
    }

    // Un solo aviso corto, por el canal de notificaciones.
    fun aviso(ctx: Context) {
        reproducir(ctx, recurso(ctx, R.raw.aviso), volumen = 0.8f, repetir = false, comoAlarma = false)
    }

    @Synchronized
    fun reproducir(ctx: Context, uri: Uri, volumen: Float, repetir: Boolean, comoAlarma: Boolean) {
        // This also fires any pending alTerminar, so a siren replaced by another sound counts as
        // finished.
        detener()
        try {
            val mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(if (comoAlarma) AudioAttributes.USAGE_ALARM
                              else AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            mp.setDataSource(ctx, uri)
            mp.isLooping = repetir
            val v = volumen.coerceIn(0f, 1f)
            mp.setVolume(v, v)
            mp.setOnPreparedListener { it.start() }
            // A looping player never completes, so looped sound ends only through MAX_MS or an
            // explicit detener().
            mp.setOnCompletionListener { if (!repetir) detener() }
            // Returning true marks the error as handled, so the completion listener does not also
            // run.
            mp.setOnErrorListener { _, _, _ -> detener(); true }
            mp.prepareAsync()
            player = mp
            if (comoAlarma) subirVolumenAlarma(ctx)
            val c = Runnable { detener() }
            // This is a safety cut that applies to every sound, looped or not.
            handler.postDelayed(c, MAX_MS)
            cortar = c
        } catch (e: Exception) {
            Log.e("DDR", "no pude reproducir", e)
            detener()
        }
    }

    @Synchronized
    fun detener() {
        cortar?.let { handler.removeCallbacks(it) }
        cortar = null
        player?.let { p ->
            try { if (p.isPlaying) p.stop() } catch (_: Exception) {}
            try { p.release() } catch (_: Exception) {}
        }
        player = null
        // Se limpia antes de invocar, por si el aviso vuelve a llamar a detener()
        val fin = alTerminar
        alTerminar = null
        fin?.let { try { it() } catch (_: Exception) {} }
    }

    val sonando: Boolean get() = try { player?.isPlaying == true } catch (_: Exception) { false }

    private fun subirVolumenAlarma(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            val actual = am.getStreamVolume(AudioManager.STREAM_ALARM)
            // The alarm stream is only raised, never lowered, and only to half of its maximum. For
            // example, with a max of 7 and a current level of 2, it becomes 3 by integer division.
            if (actual < max / 2) am.setStreamVolume(AudioManager.STREAM_ALARM, max / 2, 0)
        } catch (_: Exception) {}
    }
}
