package com.brivenor.app

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONObject

/** Todo lo que la app guarda del lado del celular: sesión, tokens y ajustes. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("ddr", Context.MODE_PRIVATE)

    var sesion: String
        get() = sp.getString("sesion", "") ?: ""
        set(v) = sp.edit { putString("sesion", v) }

    /** Token de Firebase de ESTE celular para recibir notificaciones. */
    var tokenPush: String
        get() = sp.getString("token_push", "") ?: ""
        set(v) = sp.edit { putString("token_push", v) }

    /** Pendiente de registrar el celular en todos los equipos de la cuenta. */
    var pushPendiente: Boolean
        get() = sp.getBoolean("push_pendiente", false)
        set(v) = sp.edit { putBoolean("push_pendiente", v) }

    /** Si la sirena está activada. */
    var sirena: Boolean
        get() = sp.getBoolean("sirena", true)
        set(v) = sp.edit { putBoolean("sirena", v) }

    /** Si ya se mostró alguna vez el aviso de batería. */
    var avisoBateriaVisto: Boolean
        get() = sp.getBoolean("aviso_bateria_visto", false)
        set(v) = sp.edit { putBoolean("aviso_bateria_visto", v) }

    /** Ajustes de voz (los manda la web). */
    var ajustes: JSONObject
        get() = try { JSONObject(sp.getString("ajustes", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
        set(v) = sp.edit { putString("ajustes", v.toString()) }

    /**
     * Only an explicit false silences speech. A missing "voz", "vozTipos" or group key means
     * speak, and unknown types count as "tecnico".
     */
    fun vozQuiere(tipo: String): Boolean {
        // Read once into a local, because each access to ajustes parses the stored string again.
        val a = ajustes
        if (!a.optBoolean("voz", true)) return false
        val t = a.optJSONObject("vozTipos") ?: return true
        return t.optBoolean(grupo(tipo), true)
    }

    /**
     * Clamped so a stored value never fully mutes or overdrives: 0 becomes 0.05 and 2.5 becomes 1.
     */
    fun vozVolumen(): Float = ajustes.optDouble("vozVol", 1.0).toFloat().coerceIn(0.05f, 1f)

    companion object {
        /** Grupo de un tipo de aviso; "disparos" son los graves, que hacen sonar la sirena. */
        fun grupo(tipo: String) = when (tipo) {
            "DESCONECTADA", "RECONECTADA", "SIN_220V" -> "conexion"
            "ARMADA_PARCIAL", "DESARMADA", "ARMADA_TOTAL" -> "armado"
            "DISPARO", "AYUDA_POLICIA", "AYUDA_AMBULANCIA", "AYUDA_BOMBEROS",
            "COACCION", "BOTON_PANICO", "DISPARO_VECINAL" -> "disparos"
            else -> "tecnico"
        }
    }
}
