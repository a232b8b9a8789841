// Stand-in: a small working copy of the service's backend, which can't be reached here. Only what
// Api calls (equipos.php, dispositivos.php, ack.php), on 127.0.0.1 and a free port, for the tests.
package com.brivenor.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ServidorFalso : AutoCloseable {
    /** Equipos (central_id) que ve cada cuenta, por token de sesión. */
    private val cuentas = ConcurrentHashMap<String, List<String>>()
    /** Cuenta dueña de cada equipo: la primera que lo tuvo. Las demás lo ven, compartido. */
    private val duenos = ConcurrentHashMap<String, String>()
    /** Celulares registrados: central_id → token_fcm y plataforma. */
    val celulares = ConcurrentHashMap<String, Pair<String, String>>()
    /** Respuestas a avisos: sesión, evento_id y acción. */
    val respuestas = CopyOnWriteArrayList<Triple<String, Int, String>>()
    /** Cada pedido atendido: "ruta código". */
    val pedidos = CopyOnWriteArrayList<String>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val direccion get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/backend/api/v1/app/") { ex -> ex.use { atender(it) } }
        http.start()
    }

    fun cuenta(sesion: String, vararg equipos: String) {
        cuentas[sesion] = equipos.toList()
        equipos.forEach { duenos.putIfAbsent(it, sesion) }
    }

    private fun atender(ex: HttpExchange) {
        val sesion = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val ruta = ex.requestURI.path.substringAfterLast('/')
        val post = ex.requestMethod == "POST"
        val cuerpo = if (post) JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else JSONObject()
        val (codigo, json) = when {
            sesion == null || !cuentas.containsKey(sesion) -> 401 to error("Sesión inválida")
            ruta == "equipos.php" && !post -> 200 to JSONObject().put("equipos",
                JSONArray(cuentas.getValue(sesion).map { JSONObject().put("central_id", it) }))
            ruta == "dispositivos.php" && post -> {
                val cid = cuerpo.optString("central_id")
                if (duenos[cid] != sesion) 403 to error("El equipo $cid no es de esta cuenta")
                else {
                    celulares[cid] = cuerpo.getString("token_fcm") to cuerpo.getString("plataforma")
                    200 to JSONObject().put("ok", true)
                }
            }
            ruta == "ack.php" && post -> {
                val accion = cuerpo.optString("accion")
                if (accion !in listOf("recibido", "voy", "policia")) 400 to error("Acción desconocida: $accion")
                else {
                    respuestas += Triple(sesion, cuerpo.getInt("evento_id"), accion)
                    200 to JSONObject().put("ok", true)
                }
            }
            else -> 404 to error("No existe $ruta")
        }
        pedidos += "$ruta $codigo"
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(mensaje: String) = JSONObject().put("error", mensaje)

    override fun close() = http.stop(0)
}
