/*
 * Runs the main screen for a signed-in user: a phone call to the stored number, a video call
 * requested from the server, and a link to family settings. Taps, intent extras and yes/no answers
 * all go to ModeloPrincipal, which decides whether to ask a question first or to go ahead. Going
 * ahead may need permissions, so the next step waits in tras until the permission result comes
 * back. Network calls run on one background thread, and their results come back to the main thread
 * before they touch the model or the views. While resumed, a loop on the main thread reloads the
 * home state.
 */
package com.taltabex.familia.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.taltabex.familia.FamiliaApp
import com.taltabex.familia.R
import com.taltabex.familia.databinding.ActivityPrincipalBinding
import com.taltabex.familia.datos.CopiaAlmacen
import com.taltabex.familia.datos.Llamada
import com.taltabex.familia.datos.Motivo
import com.taltabex.familia.datos.Resultado
import com.taltabex.familia.datos.Sesion
import com.taltabex.familia.llamada.Entrante
import com.taltabex.familia.llamada.Linea
import com.taltabex.familia.llamada.LlamadaServicio
import com.taltabex.familia.llamada.PermisoAgora
import com.taltabex.familia.ui.ModeloPrincipal.Paso
import com.taltabex.familia.ui.ModeloPrincipal.Tono
import com.taltabex.familia.ui.ModeloPrincipal.Toque
import java.time.ZoneId
import java.util.concurrent.Executors

class PrincipalActivity : AppCompatActivity() {

    /**
     * Set only after the session check passes, and pintar needs it.
     */
    private lateinit var b: ActivityPrincipalBinding
    private lateinit var sesion: Sesion
    /**
     * One thread, so requests run one at a time in the order they are sent; it is shut down in
     * onDestroy, which is why callbacks check isDestroyed.
     */
    private val hilo = Executors.newSingleThreadExecutor()
    private val principal = Handler(Looper.getMainLooper())
    private var modelo: ModeloPrincipal? = null
    /**
     * True from the start of a video call request until its result is handled; it blocks new taps
     * and disables both buttons.
     */
    private var enCurso = false

    // Lo que hay que hacer tras pedir permisos.
    private var tras: (() -> Unit)? = null

    /**
     * When the permission is granted it calls the number directly, otherwise it opens the dialer
     * with the number filled in; llamarPorTelefono clears tras first, so normally nothing else
     * runs.
     */
    private val pedirTelefono =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            val seguir = tras; tras = null
            marcar(ok)
            if (seguir != null) seguir()
        }

    private val pedirMicrofono =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            val seguir = tras; tras = null
            // Only audio is checked, so the call goes ahead even if the camera is refused.
            if (permitido(Manifest.permission.RECORD_AUDIO)) {
                if (seguir != null) seguir()
            } else {
                decirFallo("Para videollamar, permite el micrófono en los ajustes del móvil.")
            }
        }

    /**
     * Each run books the next one; onResume removes any pending run before posting, so two loops
     * never run side by side.
     */
    private val refresco = object : Runnable {
        override fun run() {
            leerCasa()
            principal.postDelayed(this, REFRESCO_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sesion = Sesion.de(this)
        // Returns before the layout is built, so modelo stays null; onNewIntent and onResume check
        // for that.
        if (!sesion.abierta) {
            startActivity(Intent(this, EntrarActivity::class.java))
            finish()
            return
        }
        b = ActivityPrincipalBinding.inflate(LayoutInflater.from(this))
        setContentView(b.root)
        // Built from the session as it is now; onResume copies persona, papel and number again so
        // changes made in other screens show up.
        modelo = ModeloPrincipal(sesion.persona, sesion.papel, sesion.numeroD40)

        b.llamar.text = "Llamar"
        b.videollamar.text = "Videollamar"
        b.familiaYOpciones.text = "Familia y opciones"
        b.llamar.setOnClickListener { alTocar(Toque.LLAMAR) }
        b.videollamar.setOnClickListener { alTocar(Toque.VIDEOLLAMAR) }
        b.siSuene.text = "Sí, que suene"
        b.noLlamare.text = "No, ya llamaré"
        b.siSuene.setOnClickListener { alResponderSi() }
        b.noLlamare.setOnClickListener { alResponderNo() }
        b.familiaYOpciones.setOnClickListener {
            startActivity(Intent(this, AdministrarActivity::class.java))
        }

        // Toques que llegan con el extra EXTRA_TOQUE.
        atenderAccion(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Solo si el modelo ya existe.
        if (modelo != null) atenderAccion(intent)
    }

    /** Cumple el toque que llega en el extra EXTRA_TOQUE, si es válido. */
    private fun atenderAccion(intent: Intent?) {
        val nombre = intent?.getStringExtra(EXTRA_TOQUE) ?: return
        // A name that is not a Toque gives null and is ignored: "LLAMAR" becomes Toque.LLAMAR,
        // while "x" does nothing.
        val toque = runCatching { Toque.valueOf(nombre) }.getOrNull() ?: return
        // Retira el extra para no cumplirlo otra vez.
        intent.removeExtra(EXTRA_TOQUE)
        alTocar(toque)
    }

    override fun onResume() {
        super.onResume()
        val m = modelo ?: return
        // Linea.unica is one shared line; while it is not LIBRE this screen sends the user back to
        // the call and does not start the refresh loop.
        if (Linea.unica.fase != Linea.Fase.LIBRE) {
            // Hay una llamada en marcha: se vuelve a ella.
            startActivity(Intent(this, EnLlamadaActivity::class.java))
            return
        }
        // El fin de la última llamada, si lo hay, se avisa aquí.
        Linea.unica.tomarFin()?.let { fin ->
            Textos.fin(fin, sesion.persona)?.let { m.fallo = it }
        }
        m.persona = sesion.persona
        m.papel = sesion.papel
        m.numeroD40 = sesion.numeroD40
        pintar()
        principal.removeCallbacks(refresco)
        principal.post(refresco)
    }

    override fun onPause() {
        principal.removeCallbacks(refresco)
        super.onPause()
    }

    override fun onDestroy() {
        hilo.shutdown()
        super.onDestroy()
    }

    // --- Red ---

    /** Pide el estado de la casa; si falla, se anota el aviso de sin red. */
    private fun leerCasa() {
        val api = FamiliaApp.api(this) ?: return
        hilo.execute {
            // Blocking request, so it runs on the worker thread.
            val r = api.casa()
            runOnUiThread {
                // The activity may have been closed while the request was running.
                if (isDestroyed) return@runOnUiThread
                when (r) {
                    is Resultado.Ok -> {
                        val casa = r.valor
                        modelo?.casa = casa
                        modelo?.sinRed = null
                        // Se refresca el papel; si ya no es administradora, se borra la copia local.
                        if (sesion.papel != casa.papel) sesion.papel = casa.papel
                        // Any papel other than "admin" clears the local copy after every
                        // successful refresh.
                        if (casa.papel != "admin") CopiaAlmacen.borrar(sesion)
                        modelo?.papel = casa.papel
                    }
                    is Resultado.Fallo -> modelo?.sinRed = Textos.error(r.motivo)
                }
                pintar()
            }
        }
    }

    // --- Decisiones ---

    private fun alTocar(toque: Toque) {
        // While a video call request is running, taps are ignored.
        if (enCurso) return
        // Se quita el aviso de llamada perdida.
        Entrante.quitarPerdida(this)
        // PREGUNTAR only repaints so the question panel shows; answering yes later goes on through
        // seguir with insistir set to true.
        when (modelo!!.tocar(toque)) {
            Paso.PREGUNTAR -> pintar()
            Paso.SEGUIR -> seguir(toque, insistir = false)
        }
    }

    private fun seguir(toque: Toque, insistir: Boolean) {
        pintar()
        when (toque) {
            Toque.LLAMAR -> llamarPorTelefono()
            Toque.VIDEOLLAMAR -> {
                if (permitido(Manifest.permission.RECORD_AUDIO)) {
                    videollamar(insistir)
                } else {
                    // The pedirMicrofono callback runs this only if audio was granted.
                    tras = { videollamar(insistir) }
                    pedirMicrofono.launch(
                        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                    )
                }
            }
        }
    }

    private fun alResponderSi() {
        val toque = modelo!!.responderSi() ?: return
        seguir(toque, insistir = true)
    }

    private fun alResponderNo() {
        // Null means there was no question pending; the server is told whether the declined tap
        // was a video call, and its answer is not read.
        val toque = modelo!!.responderNo(System.currentTimeMillis(), ZoneId.systemDefault()) ?: return
        pintar()
        FamiliaApp.api(this)?.let { api ->
            hilo.execute { api.noDesperto(toque == Toque.VIDEOLLAMAR) }
        }
    }

    // --- Acciones ---

    /** Llama al número; si falta el permiso, lo pide primero. */
    private fun llamarPorTelefono() {
        // A missing or blank number does nothing, with no notice.
        val numero = modelo!!.numeroD40?.trim().orEmpty()
        if (numero.isEmpty()) return
        if (permitido(Manifest.permission.CALL_PHONE)) {
            marcar(directa = true)
        } else {
            // Clears any video call step still waiting, so the phone permission result cannot
            // start it.
            tras = null
            pedirTelefono.launch(Manifest.permission.CALL_PHONE)
        }
    }

    private fun marcar(directa: Boolean) {
        val numero = modelo!!.numeroD40?.trim().orEmpty()
        if (numero.isEmpty()) return
        val uri = Uri.fromParts("tel", numero, null)
        try {
            // ACTION_CALL needs CALL_PHONE; after a refusal, directa is false and only the dialer
            // opens. Any exception falls back to the dialer.
            startActivity(Intent(if (directa) Intent.ACTION_CALL else Intent.ACTION_DIAL, uri))
        } catch (e: Exception) {
            // Si falla, el marcador con el número puesto.
            try {
                startActivity(Intent(Intent.ACTION_DIAL, uri))
            } catch (e2: Exception) {
                // Si nadie la recibe, se avisa.
                decirFallo(Textos.error(Motivo.OTRO))
            }
        }
    }

    private fun videollamar(insistir: Boolean) {
        val api = FamiliaApp.api(this) ?: return
        enCurso = true
        pintar()
        hilo.execute {
            val r = api.videollamar(insistir)
            // Only an Ok result holding Llamada.Suena counts as a call; the access is built from
            // its agora field and then the shared line is opened.
            val llamada = (r as? Resultado.Ok)?.valor as? Llamada.Suena
            val acceso = llamada?.let { PermisoAgora.deOrNull(it.agora) }
            val abierta = llamada != null && acceso != null &&
                Linea.unica.abrir(llamada.id, acceso, System.currentTimeMillis())
            // The call exists but could not be opened locally (bad access, or abrir returned
            // false), so the server is told to hang up before going back to the UI.
            if (llamada != null && !abierta) {
                // La línea no se pudo abrir: se cuelga en el servidor.
                api.colgar(llamada.id)
            }
            runOnUiThread {
                // Cleared before the isDestroyed check, so the buttons are enabled again on the
                // next paint.
                enCurso = false
                if (isDestroyed) return@runOnUiThread
                when {
                    abierta -> {
                        try {
                            // If the service or the screen fails to start, the line is hung up
                            // here, and the server gets the id if colgar returns one.
                            LlamadaServicio.iniciar(this)
                            startActivity(Intent(this, EnLlamadaActivity::class.java))
                        } catch (e: Exception) {
                            // Si el servicio no arranca, se cuelga la llamada.
                            Linea.unica.colgar()?.let { id -> hilo.execute { api.colgar(id) } }
                            modelo!!.fallo = Textos.error(Motivo.OTRO)
                        }
                    }
                    llamada != null -> {
                        // Si ya hay una llamada en marcha, se va a ella.
                        if (Linea.unica.fase != Linea.Fase.LIBRE) {
                            startActivity(Intent(this, EnLlamadaActivity::class.java))
                        } else {
                            modelo!!.fallo = Textos.error(Motivo.RESPUESTA_RARA)
                        }
                    }
                    else -> when (r) {
                        is Resultado.Ok -> modelo!!.duermeDeRepente(Toque.VIDEOLLAMAR)
                        is Resultado.Fallo -> modelo!!.fallo = Textos.error(r.motivo)
                    }
                }
                pintar()
            }
        }
    }

    // --- Pintado ---

    private fun decirFallo(texto: String) {
        modelo!!.fallo = texto
        pintar()
    }

    private fun permitido(permiso: String) =
        ContextCompat.checkSelfPermission(this, permiso) == PackageManager.PERMISSION_GRANTED

    private fun pintar() {
        val m = modelo!!
        // The missed-call data is read from the session on every paint.
        m.perdidaA = sesion.perdida
        val v = m.vista(System.currentTimeMillis(), ZoneId.systemDefault())

        Cara.poner(this, b.cara, v.nombre)
        b.nombre.text = v.nombre
        b.familiaYOpciones.isVisible = v.familiaYOpciones

        val linea = v.linea
        b.linea.isVisible = linea != null
        if (linea != null) {
            b.linea.text = linea.texto
            b.linea.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (linea.tono == Tono.AMBAR) R.color.aviso else R.color.texto_suave,
                )
            )
        }

        // Apagado sin poder llamar; desactivado también mientras hay una petición en curso.
        b.llamar.isEnabled = v.llamarActivo && !enCurso
        // Transparency follows only the model, so during a request the buttons stay fully opaque
        // but cannot be tapped.
        b.llamar.alpha = if (v.llamarActivo) 1f else APAGADO

        b.videollamar.isEnabled = v.videollamarActivo && !enCurso
        b.videollamar.alpha = if (v.videollamarActivo) 1f else APAGADO

        val pregunta = v.pregunta
        b.pregunta.isVisible = pregunta != null
        if (pregunta != null) {
            // The text depends only on persona; the pregunta value only decides whether the panel
            // shows.
            b.preguntaTexto.text = Textos.pregunta(m.persona)
        }
    }

    companion object {
        /**
         * Thirty seconds between reloads of the home state.
         */
        private const val REFRESCO_MS = 30_000L
        private const val APAGADO = 0.5f

        /** Extra con el nombre del Toque que se cumple al abrir. */
        const val EXTRA_TOQUE = "toque"
    }
}
