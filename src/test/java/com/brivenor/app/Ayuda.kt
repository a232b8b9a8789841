package com.brivenor.app

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** La pantalla principal, arrancada como la arranca Android. */
fun arrancar(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** El puente tal como lo ve la página. */
fun puente(a: MainActivity) = shadowOf(a.b.web).getJavascriptInterface("Android") as Puente

/** Cada sonido dura un segundo y se prepara al instante. */
fun conSonidos() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

/** El motor de [Voz] (uno solo en el proceso, como en el celular), listo y sin nada dicho. */
fun vozLista(ctx: Context): ShadowTextToSpeech {
    Voz.preparar(ctx)
    val tts = Voz::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(Voz) as TextToSpeech
    return shadowOf(tts).apply { onInitListener.onInit(TextToSpeech.SUCCESS); clearLastSpokenText() }
}

/** Espera lo que hace otro hilo, dejando correr el hilo principal. */
fun esperar(cond: () -> Boolean) {
    val fin = System.currentTimeMillis() + 5000
    while (!cond()) {
        check(System.currentTimeMillis() < fin) { "no pasó a tiempo" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
