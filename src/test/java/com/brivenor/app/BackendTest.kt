/*
 * Tests registration and notice replies against ServidorFalso. The system property points the app
 * at that local server, and every test starts with token "fcm-1". Registration and replies run off
 * the main thread, so esperar polls until the server or the preferences show the outcome. The
 * server's request log and stored data are the evidence for each assertion.
 */
package com.brivenor.app

import android.app.NotificationManager
import android.content.Context
import com.brivenor.backend.ServidorFalso
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Registro del celular y respuestas a los avisos, contra el backend de stubs/. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server.
     */
    private val servidor = ServidorFalso()
    private val avisos = app.getSystemService(NotificationManager::class.java)

    @Before
    fun antes() {
        System.setProperty("brivenor.servicio", servidor.direccion)
        Prefs(app).tokenPush = "fcm-1"
    }

    @After
    fun despues() {
        System.clearProperty("brivenor.servicio")
        servidor.close()
    }

    @Test
    fun laSesionRegistraElCelularEnCadaEquipo() {
        // Session S1 owns c1 and c2. Each one must receive the token with the type app_android.
        servidor.cuenta("S1", "c1", "c2")
        puente(arrancar()).sesion("S1")
        esperar { !Prefs(app).pushPendiente }
        assertEquals(mapOf("c1" to ("fcm-1" to "app_android"), "c2" to ("fcm-1" to "app_android")), servidor.celulares)
    }

    @Test
    fun unEquipoQueRechazaNoFrenaALosDemas() {
        // c9 belongs to another account, so registering it gets a 403. c1 is still registered and
        // the pending flag still clears.
        servidor.cuenta("OTRA", "c9")
        servidor.cuenta("S1", "c1", "c9")
        puente(arrancar()).sesion("S1")
        esperar { "dispositivos.php 403" in servidor.pedidos && !Prefs(app).pushPendiente }
        assertEquals(setOf("c1"), servidor.celulares.keys)
    }

    @Test
    fun unaSesionRechazadaQuedaPendiente() {
        // An unknown session gets a 401 from the equipment list. The short sleep lets any late
        // write happen before checking that the flag stays set.
        puente(arrancar()).sesion("VENCIDA")
        esperar { "equipos.php 401" in servidor.pedidos }
        Thread.sleep(100)
        assertTrue(Prefs(app).pushPendiente)
        assertTrue(servidor.celulares.isEmpty())
    }

    /** Toca "Voy" en un aviso nuevo de ese evento, como el usuario. */
    private fun tocarVoy(evento: Int) {
        // Old notices are cleared so single finds only this one.
        avisos.cancelAll()
        AvisosService.avisar(app, "DISPARO", "🚨 Disparo", "Casa", evento)
        // Button 1 is "voy". Its broadcast runs once the main looper is drained.
        shadowOf(avisos).allNotifications.single().actions[1].actionIntent.send()
        shadowOf(app.mainLooper).idle()
    }

    @Test
    fun unBotonDelAvisoParaLaSirenaYAvisaAlServidor() {
        conSonidos()
        servidor.cuenta("S1", "c1")
        Prefs(app).sesion = "S1"
        Reproductor.sirena(app, "DISPARO")
        esperar { Reproductor.sonando }
        tocarVoy(42)
        // The reply stops the sirena at once, before the server answers.
        assertFalse(Reproductor.sonando)
        esperar { ShadowToast.getTextOfLatestToast() == "🚗 Avisaste que vas" }
        assertEquals(listOf(Triple("S1", 42, "voy")), servidor.respuestas)
        assertTrue(shadowOf(avisos).allNotifications.isEmpty())
    }

    @Test
    fun sinEventoOSinSesionNoSeResponde() {
        servidor.cuenta("S1", "c1")
        Prefs(app).sesion = "S1"
        // Event 0 and an empty session each end in the same toast and send no request at all.
        tocarVoy(0)
        assertEquals("Abrí la app para responder este aviso", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        Prefs(app).sesion = ""
        tocarVoy(42)
        assertEquals("Abrí la app para responder este aviso", ShadowToast.getTextOfLatestToast())
        Thread.sleep(100)
        assertTrue(servidor.pedidos.isEmpty())
    }

    @Test
    fun losErroresDelServidorLleganConSuMensaje() {
        // A JSON error from the server keeps its code and message.
        val e = runCatching { runBlocking { Api.equipos("VENCIDA") } }.exceptionOrNull() as Api.ApiError
        assertEquals(401, e.codigo)
        assertEquals("Sesión inválida", e.message)

        // A wrong base path gives a 404 whose body is not the server's error format, so a generic
        // message with the code is used.
        System.setProperty("brivenor.servicio", servidor.direccion + "otro/")
        val html = runCatching { runBlocking { Api.equipos("S1") } }.exceptionOrNull() as Api.ApiError
        assertEquals(404, html.codigo)
        assertEquals("El servidor contestó mal (404)", html.message)
    }
}
