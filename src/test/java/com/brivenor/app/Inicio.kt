/*
 * Starts the app from its launcher intent the way the home screen would, prints which panel is
 * visible and the address the WebView loaded, and saves a screenshot to target/inicio.png. Native
 * graphics mode makes the drawing produce real pixels.
 */
package com.brivenor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Arranca la app en su anfitrión (Robolectric) como lo hace el lanzador de Android, dice qué
 * muestra la pantalla y guarda una foto en target/inicio.png. Ver README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Inicio {
    @Test
    fun arrancar() {
        val ctx = RuntimeEnvironment.getApplication()
        // Fails here if the manifest declares no launcher activity.
        val lanzador = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(lanzador.component!!.className) as Class<Activity>
        val a = Robolectric.buildActivity(clase, lanzador).setup().get() as MainActivity
        // The no-connection panel is checked before the splash, so it wins when both are visible.
        val panel = when {
            a.b.sinRed.visibility == View.VISIBLE -> "sin red: " + a.b.txtSinRed.text
            a.b.splash.visibility == View.VISIBLE -> "splash"
            else -> "la web"
        }
        println("Pantalla: ${clase.simpleName}, se ve $panel; dirección cargada: ${shadowOf(a.b.web).lastLoadedUrl}")

        val vista = a.window.decorView
        val foto = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(foto))
        // The path is relative to the working directory, and the target folder must already exist.
        FileOutputStream("target/inicio.png").use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Foto: target/inicio.png (${foto.width}x${foto.height})")
    }
}
