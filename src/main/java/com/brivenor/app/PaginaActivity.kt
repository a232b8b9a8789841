package com.brivenor.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebViewClient
import com.brivenor.app.databinding.ActivityPaginaBinding

/** Una página abierta dentro de la app, con su botón para cerrarla. */
class PaginaActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityPaginaBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.webPagina.settings.javaScriptEnabled = true
        // Los enlaces siguen dentro de esta pantalla.
        b.webPagina.webViewClient = WebViewClient()
        b.webPagina.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
        b.btnCerrarPagina.setOnClickListener { finish() }
    }

    companion object {
        const val EXTRA_URL = "url"
    }
}
