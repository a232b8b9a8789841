/*
 * Robolectric tests of the notice path. Fake push messages go through the real AvisosService, and
 * the tests check the posted notification, its buttons, the start of SirenaService, the sound and
 * the voice. Reproductor is shared across tests, so each test turns sounds on and stops any
 * playback first. Robolectric does not run started services by itself, so the tests build
 * SirenaService from the intent that was sent to it.
 */
package com.brivenor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AvisosServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the notifications posted up to that moment.
     */
    private val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun antes() {
        conSonidos()
        Reproductor.detener()
    }

    /**
     * Each fake push carries the type, a title made from it, a fixed text and event 42.
     */
    private fun push(tipo: String) = Robolectric.setupService(AvisosService::class.java).onMessageReceived(
        RemoteMessage.Builder("x@fcm").addData("tipo", tipo).addData("titulo", "🚨 $tipo")
            .addData("texto", "Casa de Ana").addData("evento_id", "42").build())

    /** Lo que manda el botón n del aviso. */
    private fun boton(n: Notification, i: Int): Intent = shadowOf(n.actions[i].actionIntent).savedIntent

    /** Arranca SirenaService con lo que se le pidió, como Android. */
    private fun correrSirena() = Robolectric.buildService(SirenaService::class.java,
        shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

    @Test
    fun unAvisoGraveSuenaLaSirenaConSusBotones() {
        push("DISPARO")
        // single fails if no notice or more than one was posted.
        val n = avisos.single()
        assertEquals("ddr_grave", n.channelId)
        assertNotNull(n.fullScreenIntent)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // The buttons keep the order of the list in avisar.
        assertEquals(listOf("recibido", "voy", "policia"), (0..2).map { boton(n, it).getStringExtra(AckReceiver.EXTRA_QUE) })
        boton(n, 1).let {
            assertEquals(AckReceiver.ACCION, it.action)
            assertEquals(42, it.getIntExtra(AckReceiver.EXTRA_EVENTO, 0))
        }
        // The sirena only plays once the service runs the intent and the main looper is drained.
        val sirena = correrSirena()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Reproductor.sonando)
        // The service must show this same notification in the foreground.
        assertEquals(n, shadowOf(sirena).lastForegroundNotification)
    }

    @Test
    fun unaSegundaAlarmaNoCortaLaSirena() {
        push("DISPARO"); push("BOTON_PANICO")
        // Both pushes reach one service instance as two start commands. The second alarm must
        // neither stop the service nor drop the foreground.
        val c = Robolectric.buildService(SirenaService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        c.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Reproductor.sonando)
        assertFalse(shadowOf(c.get()).isStoppedBySelf)
        assertFalse(shadowOf(c.get()).isForegroundStopped)
    }

    @Test
    fun unAvisoComunSoloSuenaCorto() {
        push("ARMADA_TOTAL")
        assertEquals("ddr_avisos", avisos.single().channelId)
        // A common notice starts no service and only plays the short sound.
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Reproductor.sonando)
    }

    @Test
    fun hablaSegunLosAjustes() {
        val voz = vozLista(app)
        // Voice is turned off for the "armado" group and the volume is set to 0.4. DESARMADA stays
        // silent, while SIN_220V is spoken without the title's emoji.
        Prefs(app).ajustes = org.json.JSONObject("""{"vozTipos":{"armado":false},"vozVol":0.4}""")
        push("DESARMADA")
        assertNull(voz.lastSpokenText)
        push("SIN_220V")
        assertEquals("SIN_220V. Casa de Ana", voz.lastSpokenText)
        assertEquals(0.4f, org.robolectric.shadows.ShadowTextToSpeech.getLastParams()!!.getFloat("volume"), 0.001f)
    }

    @Test
    fun conLaSirenaApagadaNoSuena() {
        // With the sirena off, the service still starts, stops itself without sound, and the
        // notice still uses the serious channel.
        Prefs(app).sirena = false
        push("BOTON_PANICO")
        val sirena = correrSirena()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Reproductor.sonando)
        assertTrue(shadowOf(sirena).isStoppedBySelf)
        assertEquals("ddr_grave", avisos.single().channelId)
    }

    @Test
    fun elAvisoDePruebaLlegaOchoSegundosDespues() {
        val a = arrancar()
        puente(a).probarAviso("DISPARO")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("En 8 segundos"))
        // The test notice is delayed 8 seconds: nothing is posted at 7, and it appears at the 8th.
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS)
        assertTrue(avisos.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        val n = avisos.single()
        assertEquals("ddr_grave", n.channelId)
        // sin evento: AckReceiver no lo manda al servidor
        assertEquals(0, boton(n, 0).getIntExtra(AckReceiver.EXTRA_EVENTO, -1))
        assertEquals(SirenaService.ACCION_SONAR, shadowOf(a.application).nextStartedService.action)

        // A null type gives a common test notice. The channels are sorted because the order of
        // posted notices is not relied on.
        puente(a).probarAviso(null)
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS)
        assertEquals(listOf("ddr_avisos", "ddr_grave"), avisos.map { it.channelId }.sorted())
    }

    @Test
    fun unTokenNuevoQuedaParaRegistrar() {
        val a = arrancar()
        // No token is stored at first, and onNewToken makes it visible through the bridge.
        assertEquals("", puente(a).tokenPush())
        Robolectric.setupService(AvisosService::class.java).onNewToken("tok-nuevo")
        assertEquals("tok-nuevo", puente(a).tokenPush())
        assertTrue(Prefs(app).pushPendiente)
    }
}
