package com.taltabex.familia.ui

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import com.taltabex.familia.R
import com.taltabex.familia.databinding.ActivityEnLlamadaBinding
import com.taltabex.familia.datos.Sesion
import com.taltabex.familia.llamada.Linea
import com.taltabex.familia.llamada.LlamadaServicio

/**
 * La llamada, a pantalla entera: quién es, el tiempo que lleva, el vídeo propio y el de la otra
 * parte, y el botón de colgar.
 */
class EnLlamadaActivity : AppCompatActivity() {

    private lateinit var b: ActivityEnLlamadaBinding

    private val linea = Linea.unica
    private var terminada = false
    private val principal = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // La tecla atrás no hace nada: salir de la llamada exige colgarla.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {}
        })
        // Sin permiso o sin llamada en marcha no hay nada que mostrar.
        if (linea.permiso == null || linea.fase == Linea.Fase.LIBRE) {
            finish()
            return
        }
        // Si el montaje falla, se registra, se cuelga y se cierra la pantalla.
        try {
            montar()
        } catch (e: Exception) {
            Log.w("FamiliaLlamada", "la pantalla de la llamada no arrancó (${e.javaClass.simpleName})")
            // Marking it ended first keeps onDestroy from hanging up a second time.
            terminada = true
            linea.colgar()
            finish()
        }
    }

    private fun montar() {
        // Pantalla entera: sin barras, sin bordes de sistema.
        val ventana: Window = window
        WindowCompat.setDecorFitsSystemWindows(ventana, false)
        ventana.statusBarColor = Color.TRANSPARENT
        ventana.navigationBarColor = Color.TRANSPARENT
        // Mientras dura la llamada, la pantalla no se apaga.
        ventana.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Los botones de volumen, para el audio de la llamada.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        b = ActivityEnLlamadaBinding.inflate(LayoutInflater.from(this))
        setContentView(b.root)
        ajustarBordes()

        // Quién es: la inicial sobre el color de su nombre y el nombre debajo, como en el resto.
        val nombre = Sesion.de(this).persona?.trim()?.ifEmpty { null } ?: "Ella"
        Cara.poner(this, b.cara, nombre)
        b.nombre.text = nombre

        b.colgar.text = "Colgar"
        b.colgar.setOnClickListener { colgar() }

        // La cara de verse, redondeada como el resto.
        b.propiaMarco.clipToOutline = true
        b.propiaMarco.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(vista: View, salida: Outline) {
                // This is 15 dp in pixels, so 30 px at density 2.
                val radio = resources.displayMetrics.density * 15f
                salida.setRoundRect(0, 0, vista.width, vista.height, radio)
            }
        }

        linea.oyente = { fin -> alTerminar(fin) }
        LlamadaServicio.ponerVistas(b.propia, b.otra)
        pintarTiempo()
        // Dropping any pending tick first keeps a remount from running two clocks at once.
        principal.removeCallbacks(reloj)
        principal.postDelayed(reloj, 1000)
    }

    private val reloj = object : Runnable {
        override fun run() {
            // Once the call has ended the clock stops rescheduling itself.
            if (terminada) return
            pintarTiempo()
            principal.postDelayed(this, 1000)
        }
    }

    // Al cambiar la configuración (rotar, cambiar el tamaño de la ventana) se sueltan las vistas
    // de vídeo y se vuelve a montar la pantalla.
    override fun onConfigurationChanged(nueva: Configuration) {
        super.onConfigurationChanged(nueva)
        // b stays unset when onCreate closed early. After the end there is nothing to rebuild.
        if (!::b.isInitialized || terminada) return
        // The old video views are released before montar hands new ones to the service.
        LlamadaServicio.quitarVistas()
        // Si el nuevo montaje falla, se cuelga y se cierra.
        try {
            montar()
        } catch (e: Exception) {
            Log.w("FamiliaLlamada", "la pantalla de la llamada no se rehízo (${e.javaClass.simpleName})")
            terminada = true
            linea.colgar()
            finish()
        }
    }

    override fun onDestroy() {
        principal.removeCallbacksAndMessages(null)
        // When b was never set, no listener or views were handed out, so there is nothing to
        // release.
        if (::b.isInitialized) {
            linea.oyente = null
            LlamadaServicio.quitarVistas()
            // Cerrar la pantalla sin haber terminado la llamada la cuelga.
            if (isFinishing && !terminada) linea.colgar()
        }
        super.onDestroy()
    }

    /**
     * Aparta de las barras del sistema el marco del vídeo propio (por arriba) y la franja de
     * abajo, sumándoles a los márgenes que ya traen del layout lo que ocupan las barras.
     */
    private fun ajustarBordes() {
        // The layout margins are read once, outside the listener, so repeated insets don't pile
        // up. For example, a 24 px bar plus a 16 px margin always gives 40, never 64.
        val margenMarco = b.propiaMarco.layoutParams as FrameLayout.LayoutParams
        val marcoArriba = margenMarco.topMargin
        val pie = b.franja.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { _, insets ->
            val sistema = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            b.propiaMarco.updateLayoutParams<FrameLayout.LayoutParams> {
                topMargin = sistema.top + marcoArriba
            }
            b.franja.updatePadding(bottom = sistema.bottom + pie)
            insets
        }
    }

    private fun pintarTiempo() {
        b.tiempo.text = if (linea.fase == Linea.Fase.EN_CURSO) {
            Textos.tiempo(linea.duracion(System.currentTimeMillis()))
        } else {
            "Llamando…"
        }
    }

    private fun alTerminar(fin: Linea.Fin) {
        // terminar touches views, so it runs on the main looper whichever thread reports the end.
        principal.post { terminar(fin) }
    }

    private fun colgar() {
        // colgar and terminar share this flag, and whichever runs first wins. A hang-up racing the
        // end of the call is handled once.
        if (terminada) return
        terminada = true
        linea.colgar()
        cerrar()
    }

    /**
     * Al terminar la llamada se muestra el mensaje de fin, si lo hay, un momento antes de cerrar
     * la pantalla; si no lo hay, se cierra enseguida.
     */
    private fun terminar(fin: Linea.Fin) {
        if (terminada) return
        terminada = true
        linea.tomarFin()

        val quien = Sesion.de(this).persona
        val mensaje = Textos.fin(fin, quien)
        if (mensaje == null) {
            cerrar()
            return
        }

        b.tiempo.text = mensaje
        b.tiempo.setTextColor(ContextCompat.getColor(this, R.color.texto))
        b.colgar.isVisible = false
        principal.postDelayed({ cerrar() }, MOSTRAR_FIN_MS)
    }

    private fun cerrar() {
        // This can be reached both right away and from the delayed post, so finish is called at
        // most once here.
        if (!isFinishing) finish()
    }

    private companion object {
        const val MOSTRAR_FIN_MS = 2500L
    }
}
