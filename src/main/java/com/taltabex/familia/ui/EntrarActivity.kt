package com.taltabex.familia.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.firebase.messaging.FirebaseMessaging
import com.taltabex.familia.FamiliaApp
import com.taltabex.familia.databinding.ActivityEntrarBinding
import com.taltabex.familia.databinding.ItemPasoBinding
import com.taltabex.familia.datos.Api
import com.taltabex.familia.datos.Enlace
import com.taltabex.familia.datos.Invitacion
import com.taltabex.familia.datos.Resultado
import com.taltabex.familia.datos.Sesion
import java.util.concurrent.Executors

/**
 * Entrar en la casa: con las cifras que enseña la tablet o con un enlace de invitación. Después,
 * los permisos paso a paso y la llamada de prueba; cuando la prueba ha llegado, a la pantalla
 * principal.
 */
class EntrarActivity : AppCompatActivity() {

    private lateinit var b: ActivityEntrarBinding
    private lateinit var sesion: Sesion
    private val hilo = Executors.newSingleThreadExecutor()

    /** La invitación del enlace con el que se abrió; con ella no hay cifras que escribir. */
    private var invitacion: Invitacion? = null

    /** Lo que dice la línea de estado: un fallo o que la prueba va de camino. */
    private var estado: String? = null

    /** El paso que se pidió y se quedó sin conceder: se ofrece abrir los ajustes. */
    private var negado: Int? = null

    private val pedirPermisos =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { concedidos ->
            // Se pide siempre el primer paso pendiente: si se negó algo, es ese.
            negado = if (concedidos.values.all { it }) null else pendiente()
            pintar()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sesion = Sesion.de(this)
        b = ActivityEntrarBinding.inflate(LayoutInflater.from(this))
        setContentView(b.root)
        b.campoCifras.hint = Textos.CAMPO_CIFRAS
        b.botonSecundario.text = Textos.ABRIR_AJUSTES
        b.botonSecundario.setOnClickListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
        leerEnlace(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        leerEnlace(intent)
        pintar()
    }

    override fun onResume() {
        super.onResume()
        // La prueba ya sonó en este móvil: la entrada está hecha.
        if (sesion.entrada) {
            startActivity(Intent(this, PrincipalActivity::class.java))
            finish()
            return
        }
        pintar()
    }

    override fun onDestroy() {
        hilo.shutdown()
        super.onDestroy()
    }

    /** Un enlace de invitación guarda los nombres que trae; con la casa ya abierta no cambia nada. */
    private fun leerEnlace(intent: Intent?) {
        if (sesion.abierta) return
        val inv = Enlace.de(intent?.dataString) ?: return
        invitacion = inv
        sesion.persona = inv.persona
        sesion.invita = inv.invita
        estado = null
    }

    // --- Red ---

    private fun entrar() {
        val direccion = sesion.direccion ?: Enlace.DIRECCION
        val api = Api(direccion, null, FamiliaApp.cliente)
        val token = invitacion?.token
        val cifras = if (token == null) b.campoCifras.text.toString() else null
        b.boton.isEnabled = false
        hilo.execute {
            val r = api.alta(token, cifras)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                b.boton.isEnabled = true
                when (r) {
                    is Resultado.Ok -> {
                        sesion.guardarAlta(direccion, r.valor)
                        estado = null
                        mandarToken()
                    }
                    is Resultado.Fallo -> estado = Textos.error(r.motivo)
                }
                pintar()
            }
        }
    }

    /** El token de FCM de ahora va al servidor; los siguientes los manda MensajeroFcm. */
    private fun mandarToken() {
        val api = FamiliaApp.api(this) ?: return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> Thread { api.fcm(token) }.start() }
    }

    private fun probar() {
        val api = FamiliaApp.api(this) ?: return
        estado = null
        hilo.execute {
            val r = api.prueba()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                estado = when (r) {
                    is Resultado.Ok -> Textos.PRUEBA_ENVIADA
                    is Resultado.Fallo -> Textos.error(r.motivo)
                }
                pintar()
            }
        }
    }

    // --- Pasos ---

    private fun permitido(permiso: String) =
        ContextCompat.checkSelfPermission(this, permiso) == PackageManager.PERMISSION_GRANTED

    /** Si el paso de Textos.pasos con ese índice ya está concedido. */
    private fun concedido(paso: Int): Boolean = when (paso) {
        // Antes de Android 13 las notificaciones no se piden.
        0 -> Build.VERSION.SDK_INT < 33 || permitido(Manifest.permission.POST_NOTIFICATIONS)
        1 -> permitido(Manifest.permission.RECORD_AUDIO) && permitido(Manifest.permission.CAMERA)
        // Desde Android 14, sonar a pantalla completa es un ajuste del sistema.
        else -> Build.VERSION.SDK_INT < 34 ||
            getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    }

    /** El primer paso sin conceder, o null si están todos. */
    private fun pendiente(): Int? = Textos.pasos.indices.firstOrNull { !concedido(it) }

    private fun pedir(paso: Int) {
        estado = null
        when (paso) {
            0 -> pedirPermisos.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            1 -> pedirPermisos.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
            else -> startActivity(
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.fromParts("package", packageName, null))
            )
        }
    }

    // --- Pintado ---

    private fun pintar() {
        val persona = sesion.persona
        b.marca.text = Textos.marca(persona)
        b.cara.isVisible = !persona.isNullOrBlank()
        if (!persona.isNullOrBlank()) Cara.poner(this, b.cara, persona)
        b.estado.isVisible = estado != null
        b.estado.text = estado
        b.botonSecundario.isVisible = false

        if (!sesion.abierta) {
            b.titulo.text = Textos.titulo(sesion.invita, persona)
            b.explicacion.text = Textos.explicacion(persona)
            b.campoCifras.isVisible = invitacion == null
            // Antes de entrar, la línea de estado solo la pone un alta fallida.
            b.boton.text = if (estado != null) Textos.BOTON_REINTENTAR else Textos.BOTON_ENTRAR
            b.boton.setOnClickListener { entrar() }
            return
        }

        b.marcaListo.isVisible = true
        b.titulo.text = Textos.listo(sesion.nombre)
        b.campoCifras.isVisible = false
        b.pasos.removeAllViews()
        Textos.pasos.forEachIndexed { i, p ->
            ItemPasoBinding.inflate(layoutInflater, b.pasos, true).apply {
                numero.text = "${i + 1}"
                titulo.text = p.titulo
                detalle.text = p.detalle
                // Los pasos concedidos quedan atenuados.
                root.alpha = if (concedido(i)) 0.5f else 1f
            }
        }

        val paso = pendiente()
        b.explicacion.isVisible = paso == null
        if (paso != null) {
            b.boton.text = Textos.pasos[paso].boton
            b.boton.setOnClickListener { pedir(paso) }
            b.botonSecundario.isVisible = negado == paso
        } else {
            b.explicacion.text = Textos.pruebaExplicacion(persona)
            b.boton.text = Textos.BOTON_PRUEBA
            b.boton.setOnClickListener { probar() }
        }
    }
}
