package com.brivenor.app

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale

object Voz {

    private var tts: TextToSpeech? = null
    private var lista = false
    /**
     * The queue holds text spoken before the engine was ready.
     */
    private val cola = ArrayList<Triple<String, Float, String>>() // texto, volumen, género

    fun preparar(ctx: Context) {
        // Only one engine is created. Calls made while it is still initializing do nothing and
        // rely on the queue.
        if (tts != null) return
        val app = ctx.applicationContext
        try {
            tts = TextToSpeech(app) { st ->
                if (st == TextToSpeech.SUCCESS) {
                    lista = true
                    elegirIdioma()
                    // The queue is copied and cleared before replay so entries are not spoken
                    // twice.
                    val pend = ArrayList(cola); cola.clear()
                    pend.forEach { hablar(app, it.first, it.second, it.third, TextToSpeech.QUEUE_ADD) }
                } else {
                    Log.w("DDR", "TTS no disponible ($st)")
                    // Clearing tts lets a later preparar() call try again.
                    tts = null
                    lista = false
                }
            }
        } catch (e: Exception) {
            Log.w("DDR", "TTS: ${e.message}")
        }
    }

    private fun elegirIdioma() {
        val t = tts ?: return
        val prioridad = listOf(Locale("es", "AR"), Locale("es", "US"), Locale("es", "ES"), Locale("es"))
        for (loc in prioridad) {
            val r = t.setLanguage(loc)
            // Negative results mean missing or unsupported. The loop stops at the first locale the
            // engine accepts.
            if (r >= TextToSpeech.LANG_AVAILABLE) return
        }
    }

    // Elige una voz acorde al género (m/f). Prioriza voces argentinas
    // (es-AR) y descarta las de red (para no necesitar internet).
    private fun elegirVoz(genero: String) {
        val t = tts ?: return
        try {
            val voces = t.voices ?: return
            val base = voces.filter { it.locale.language == "es" && !it.isNetworkConnectionRequired }
            if (base.isEmpty()) return
            val ar = base.filter { it.locale.country == "AR" }
            // es-AR voices come first, followed by the remaining Spanish voices in their original
            // order.
            val pool = if (ar.isNotEmpty()) ar + base.filter { it !in ar } else base
            val quiere = if (genero == "m") "male" else "female"
            val otro = if (genero == "m") "female" else "male"
            // "female" contiene "male": se quita antes de buscar "male"
            fun tiene(v: Voice, g: String): Boolean {
                val n = v.name.lowercase()
                return if (g == "male") n.replace("female", "").contains("male") else n.contains("female")
            }
            // primero una que case; si el motor no etiqueta género, cae a cualquiera
            val v = pool.firstOrNull { tiene(it, quiere) && !tiene(it, otro) }
                ?: pool.firstOrNull { !tiene(it, otro) }
                ?: pool.first()
            t.voice = v
        } catch (_: Exception) {}
    }

    fun hablar(ctx: Context, texto: String, vol: Float = 1f, genero: String = "f",
               modo: Int = TextToSpeech.QUEUE_FLUSH) {
        // Symbols such as emoji, unassigned code points and the variation selector are removed, so
        // "🚨 Alarma" is spoken as "Alarma". Text that ends up empty is neither spoken nor queued.
        val limpio = texto.replace(Regex("[\\p{So}\\p{Cn}\\uFE0F]"), "").trim()
        if (limpio.isEmpty()) return
        if (tts != null && lista) {
            try {
                elegirVoz(genero)
                tts?.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                // The volume is clamped to 0.05–1, so a request is never fully silent.
                val p = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, vol.coerceIn(0.05f, 1f)) }
                // QUEUE_FLUSH cuts off whatever is still being spoken, so each call replaces the
                // previous utterance; the queued texts are replayed one after another (QUEUE_ADD).
                tts?.speak(limpio, modo, p, "ddr${System.currentTimeMillis()}")
            } catch (e: Exception) { Log.w("DDR", "no pude hablar: ${e.message}") }
        } else {
            // Only the latest five pending texts are kept, and a sixth drops the oldest.
            cola.add(Triple(limpio, vol, genero)); if (cola.size > 5) cola.removeAt(0)
            preparar(ctx)
        }
    }

    fun callar() { try { tts?.stop() } catch (_: Exception) {} }
}
