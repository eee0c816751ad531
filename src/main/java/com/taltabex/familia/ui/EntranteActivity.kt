package com.taltabex.familia.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.taltabex.familia.FamiliaApp
import com.taltabex.familia.databinding.ActivityEntranteBinding
import com.taltabex.familia.datos.Motivo
import com.taltabex.familia.datos.Resultado
import com.taltabex.familia.datos.Sesion
import com.taltabex.familia.llamada.Entrante
import com.taltabex.familia.llamada.Linea
import com.taltabex.familia.llamada.LlamadaServicio
import com.taltabex.familia.llamada.Notificaciones
import com.taltabex.familia.llamada.PermisoAgora
import java.util.concurrent.Executors

// Pantalla de una llamada que entra: cara de quien llama y dos botones, rechazar o contestar.
// Contestar pide micrófono (y cámara) si falta; sin micrófono la llamada se rechaza.
class EntranteActivity : AppCompatActivity() {

    private lateinit var b: ActivityEntranteBinding

    /**
     * Set by the first tap on either button or by a CONTESTAR action. Later taps do nothing, and
     * the ringing listener stops closing the screen.
     */
    private var contestando = false

    // la llamada ya tomada mientras se espera la respuesta del cuadro de permiso
    private var tomada: Entrante.Sonando? = null

    private val hilo = Executors.newSingleThreadExecutor()

    /**
     * Registered as a field because the result launcher must exist before the activity starts.
     * Only the microphone decides; a refused camera still lets the call go on.
     */
    private val pedirMicrofono = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // With no held call the result is ignored. Clearing it first keeps one call from being
        // used twice.
        val s = tomada ?: return@registerForActivityResult
        tomada = null
        if (permitido(Manifest.permission.RECORD_AUDIO)) seguir(s)
        else rechazarTomada(s, "Para videollamar, permite el micrófono en los ajustes del móvil.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // encima de la pantalla bloqueada, encendiéndola y sin dejar que se apague
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // With nothing ringing, the screen closes before inflating, so b stays unset; onNewIntent
        // and onDestroy check for that.
        if (Entrante.sonando == null) { finish(); return }

        b = ActivityEntranteBinding.inflate(LayoutInflater.from(this))
        setContentView(b.root)

        val ella = Textos.ella(Sesion.de(this).persona)
        val texto = Notificaciones.textos("entra", ella, "")
        Cara.poner(this, b.cara, ella)
        b.nombre.text = texto.pantalla[0]
        b.sub.text = texto.pantalla[1]
        b.de.text = texto.pantalla[2]
        b.rechazarEtiqueta.text = "Rechazar"
        b.contestarEtiqueta.text = "Contestar"

        b.rechazar.setOnClickListener { rechazar() }
        b.contestar.setOnClickListener { contestar() }

        // si la llamada deja de sonar sin haberla contestado, se cierra la pantalla
        Entrante.oyente = { runOnUiThread { if (!contestando && !isFinishing) finish() } }

        // se abrió con la acción de contestar: seguir derecho
        if (intent.action == Entrante.ACCION_CONTESTAR) contestar()
    }

    // la pantalla ya estaba abierta y llega una acción nueva
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!this::b.isInitialized) return
        if (intent.action == Entrante.ACCION_CONTESTAR) contestar()
    }

    override fun onDestroy() {
        // The listener is only installed after inflating, so it is only removed in that case.
        if (this::b.isInitialized) Entrante.oyente = null
        // Shutdown does not interrupt, so an answer already queued still runs to its end.
        hilo.shutdown()
        super.onDestroy()
    }

    private fun rechazar() {
        if (contestando) return
        contestando = true
        // The screen closes whether or not a call was taken.
        Entrante.tomar()?.let(::avisarRechazo)
        finish()
    }

    // avisa al servidor en otro hilo: en una prueba, que llegó; si no, el rechazo
    private fun avisarRechazo(s: Entrante.Sonando) {
        val api = FamiliaApp.api(this)
        // una prueba deja anotado que la entrada funciona
        if (s.prueba) Sesion.de(this).entrada = true
        if (api != null) {
            Thread { if (s.prueba) api.pruebaLlegada() else api.rechazar(s.id) }.start()
        }
    }

    private fun contestar() {
        if (contestando) return
        // evita contestar dos veces
        contestando = true
        val s = Entrante.tomar() ?: run { finish(); return }

        // una llamada de prueba no se contesta: solo se avisa que llegó
        if (s.prueba) { avisarRechazo(s); finish(); return }
        if (permitido(Manifest.permission.RECORD_AUDIO)) seguir(s)
        else {
            // The call is held here until the permission dialog answers.
            tomada = s
            pedirMicrofono.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
        }
    }

    private fun seguir(s: Entrante.Sonando) {
        val api = FamiliaApp.api(this) ?: run {
            decir(Textos.error(Motivo.NO_AUTORIZADO)); finish(); return
        }
        hilo.execute {
            val entra = api.contestar(s.id)
            // Null both on a failure and on a reply that doesn't parse as a permit.
            val permiso = (entra as? Resultado.Ok)?.valor?.let(PermisoAgora::deOrNull)
            if (entra is Resultado.Fallo) {
                api.rechazar(s.id)
                terminar(Textos.error(entra.motivo))
                return@execute
            }
            // The answer went through but gave no usable permit, so the call is hung up, not
            // rejected.
            if (permiso == null) {
                api.colgar(s.id)
                terminar(Textos.error(Motivo.RESPUESTA_RARA)); return@execute
            }
            // la línea puede estar ocupada por otra llamada
            val ahora = System.currentTimeMillis()
            if (!Linea.unica.abrir(s.id, permiso, ahora)) {
                api.colgar(s.id)
                terminar(Textos.error(Motivo.OCUPADA)); return@execute
            }
            Linea.unica.otroEntro(ahora)
            runOnUiThread {
                // si el servicio de la llamada no arranca, se cuelga y se avisa
                try {
                    LlamadaServicio.iniciar(this)
                } catch (e: Exception) {
                    // The line opened above is closed again. The hang-up runs on its own thread
                    // because this block runs on the UI thread.
                    Linea.unica.colgar()?.let { id -> Thread { api.colgar(id) }.start() }
                    terminarEnUi(Textos.error(Motivo.OTRO)); return@runOnUiThread
                }
                // The call screen opens only once the service is running.
                startActivity(Intent(this, EnLlamadaActivity::class.java))
                finish()
            }
        }
    }

    private fun rechazarTomada(s: Entrante.Sonando, texto: String) {
        avisarRechazo(s)
        decir(texto)
        finish()
    }

    // se llama desde el hilo de la llamada: hay que volver a la pantalla antes de cerrarla
    private fun terminar(texto: String) {
        runOnUiThread { terminarEnUi(texto) }
    }

    private fun terminarEnUi(texto: String) {
        decir(texto)
        finish()
    }

    private fun decir(texto: String) {
        Toast.makeText(applicationContext, texto, Toast.LENGTH_LONG).show()
    }

    private fun permitido(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    companion object {
        // abre la pantalla en su propia tarea, quitando lo que hubiera encima de ella
        fun intent(ctx: Context, accion: String): Intent {
            return Intent(ctx, EntranteActivity::class.java)
                .setAction(accion)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
        }
    }
}
