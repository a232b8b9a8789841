package com.brivenor.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cliente del backend de la app (/api/v1/app).
 * Cada pedido corre en Dispatchers.IO.
 */
object Api {
    /**
     * codigo holds the HTTP status of the failed response.
     */
    class ApiError(val codigo: Int, mensaje: String) : Exception(mensaje)

    /** Dirección del servicio (la web y el backend). Una corrida o una prueba la cambia con
     *  -Dbrivenor.servicio=http://127.0.0.1:PUERTO/ */
    val servicio: String get() = System.getProperty("brivenor.servicio", "https://servicio.example/")

    private val BASE get() = servicio + "backend/api/v1/app/"

    private suspend fun pedir(
        ruta: String,
        metodo: String,
        cuerpo: JSONObject?,
        token: String,
        timeoutMs: Int = 15000
    ): JSONObject = withContext(Dispatchers.IO) {
        val con = URL(BASE + ruta).openConnection() as HttpURLConnection
        con.requestMethod = metodo
        con.connectTimeout = timeoutMs
        con.readTimeout = timeoutMs
        con.setRequestProperty("Accept", "application/json")
        con.setRequestProperty("User-Agent", "SirenaApp/8.0")
        // An empty token sends no Authorization header.
        if (token.isNotEmpty()) con.setRequestProperty("Authorization", "Bearer $token")

        if (cuerpo != null) {
            // Output and Content-Type are set only for requests with a body, before the connection
            // opens.
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (cuerpo != null) {
                con.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
            }
            val codigo = con.responseCode
            // The error stream may be null. It is then read as empty text and becomes an empty
            // JSON object.
            val texto = (if (codigo in 200..299) con.inputStream else con.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val json = if (texto.isBlank()) JSONObject() else try {
                JSONObject(texto)
            } catch (e: Exception) {
                // A body that is not JSON throws an ApiError with the status code, even on a 2xx.
                throw ApiError(codigo, "El servidor contestó mal ($codigo)")
            }
            if (codigo !in 200..299) {
                // The server's "error" field is used as the message when present.
                throw ApiError(codigo, json.optString("error", "Error $codigo"))
            }
            json
        } finally {
            // Runs on every path, including thrown errors.
            con.disconnect()
        }
    }

    /** GET /equipos.php → lista de equipos del cliente. */
    suspend fun equipos(token: String): JSONArray =
        pedir("equipos.php", "GET", null, token).optJSONArray("equipos") ?: JSONArray()

    /**
     * Registra ESTE celular para recibir el aviso de la sirena.
     */
    suspend fun registrarCelular(token: String, centralId: String, tokenFcm: String): JSONObject =
        pedir("dispositivos.php", "POST",
            JSONObject()
                .put("central_id", centralId)
                .put("token_fcm", tokenFcm)
                .put("plataforma", "app_android"), token)

    /**
     * Avisar al servidor que el usuario respondió a una alarma (botón de la
     * notificación). accion: recibido | voy | policia. Con espera corta.
     */
    suspend fun ack(token: String, eventoId: Int, accion: String): JSONObject =
        pedir("ack.php", "POST",
            JSONObject().put("evento_id", eventoId).put("accion", accion), token, timeoutMs = 6000)
}
