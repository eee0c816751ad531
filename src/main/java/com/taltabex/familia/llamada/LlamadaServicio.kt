/*
 * Keeps a video call alive as a foreground service. onStartCommand reads the permit and call id
 * from Linea.unica, promotes the service to the foreground with a notification, builds one
 * VideoAgora, hands it any stored views, joins, and starts a one-second clock on the main handler.
 * The companion holds the engine and views statically, so screens can attach TextureViews before
 * or after the engine exists. Release from Linea and onDestroy both tear down the same way: stop
 * the handler, leave the engine and null every reference.
 */
package com.taltabex.familia.llamada

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.TextureView

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.taltabex.familia.FamiliaApp
import com.taltabex.familia.R
import com.taltabex.familia.datos.Resultado
import com.taltabex.familia.datos.Sesion
import com.taltabex.familia.ui.EnLlamadaActivity
import com.taltabex.familia.ui.Textos

import org.json.JSONObject

/**
 * Servicio en primer plano que sostiene la videollamada mientras dura.
 *
 * Qué hace:
 *  - Se sube a primer plano con una notificación que lleva a la pantalla de la
 *    llamada.
 *  - Arranca el motor de Agora con el permiso de la línea.
 *  - Hace avanzar el reloj de la línea cada segundo.
 *  - Renueva el token de Agora cuando el motor lo pide.
 *  - Al liberarse la línea, se baja solo.
 */
class LlamadaServicio : Service() {

  /**
   * Shared by the whole process, so the screen can reach the engine without binding to the
   * service.
   */
  companion object {
    private const val ID_NOTIFICACION = 2001

    /**
     * Because this uses startForegroundService, onStartCommand must reach startForeground on every
     * start, including starts that stop at once.
     */
    fun iniciar(contexto: Context) {
      ContextCompat.startForegroundService(
        contexto,
        Intent(contexto, LlamadaServicio::class.java),
      )
    }

    /**
     * El motor de Agora de esta llamada. Se vuelve nulo en cuanto el servicio
     * para.
     */
    @Volatile
    private var motor: VideoAgora? = null

    /**
     * Las dos cajas donde se pinta el video. Se recuerdan aquí para dárselas al
     * motor cuando nazca.
     */
    private var vistas: Pair<TextureView, TextureView>? = null

    /**
     * Pone las cajas donde se pinta el video. Las recuerda por si el motor
     * todavía no ha nacido.
     */
    fun ponerVistas(propia: TextureView, otra: TextureView) {
      vistas = propia to otra
      // When no engine exists yet, the pair is only stored, and onStartCommand applies it right
      // after creating the engine.
      motor?.ponerVistas(propia, otra)
    }

    /** Olvida las cajas y se las quita al motor. */
    fun quitarVistas() {
      vistas = null
      motor?.quitarVistas()
    }
  }

  /**
   * Clock ticks, renewal results, retries and parar all run on this main-thread handler, so they
   * never overlap.
   */
  private val principal = Handler(Looper.getMainLooper())
  /**
   * The service's own engine reference; motor is its static twin, and both are set and cleared
   * together.
   */
  private var video: VideoAgora? = null
  private var idLlamada = 0L
  /**
   * Starts true and turns false only once an engine is created; the clock and renewal check it so
   * work queued before teardown does nothing.
   */
  private var parado = true
  /**
   * Counts consecutive renewal failures and is reset to zero by a success or a new start.
   */
  private var reintentos = 0

  /** Avanza el reloj de la línea. Cada segundo. */
  private val reloj = object : Runnable {
    override fun run() {
      // The runnable reposts itself every 1000 ms until parado is set or
      // removeCallbacksAndMessages drops it.
      if (parado) return
      Linea.unica.vence(System.currentTimeMillis())
      principal.postDelayed(this, 1000)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Cuando la línea se libere, me avisa para parar.
    Linea.unica.alLiberar = { id, fin -> alLiberar(id, fin) }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // El permiso y el id de la llamada salen de la línea.
    val linea = Linea.unica
    val permiso = linea.permiso
    val id = linea.id

    // Runs before the permit check so the foreground promotion happens even when the service stops
    // straight away.
    ponerEnPrimerPlano()

    if (permiso == null || id == null) {
      // Nos arrancaron sin permiso: no hay nada que sostener.
      parar()
      return START_NOT_STICKY
    }
    // Repeated start commands while an engine exists only refresh the foreground notification;
    // they never create a second engine.
    if (video == null) {
      parado = false
      idLlamada = id
      reintentos = 0

      val e = VideoAgora(
        this,
        {
          Linea.unica.otroEntro(System.currentTimeMillis())
        },
        {
          // El otro colgó: avisamos a la web.
          Linea.unica.alServidor("colgada", idLlamada)
        },
        { renovar() },
        { Linea.unica.fallo() },
      )
      motor = e
      // Applies views that the screen set before the engine existed.
      vistas?.let { (propia, otra) -> e.ponerVistas(propia, otra) }
      e.entrar(permiso)
      video = e

      // The first tick comes one second after the join, not at once.
      principal.postDelayed(reloj, 1000)
    }
    // NOT_STICKY: si lo mata el sistema, no se vuelve a arrancar.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    parado = true
    principal.removeCallbacksAndMessages(null)
    // Clearing the callback stops Linea from calling back into a destroyed service.
    Linea.unica.alLiberar = null
    video?.salir()
    video = null
    motor = null
    super.onDestroy()
  }

  // ---- Primer plano y notificación ----

  private fun ponerEnPrimerPlano() {
    // Desde Android 11 se declara de qué tipo es el servicio: micrófono y
    // cámara, sólo los que ya están concedidos. Antes, los del manifiesto.
    val tipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Builds a bitmask of granted permissions only: with only the microphone allowed, t is the
      // microphone type; with neither allowed, t stays 0.
      var t = 0
      if (permitido(Manifest.permission.RECORD_AUDIO)) {
        t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      }
      if (permitido(Manifest.permission.CAMERA)) {
        t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
      }
      t
    } else {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
    }

    ServiceCompat.startForeground(this, ID_NOTIFICACION, notificacion(), tipo)
  }

  /**
   * La notificación de la llamada en curso. Toca y vas a la pantalla de la
   * llamada.
   */
  private fun notificacion(): Notification {
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
    val abrir = PendingIntent.getActivity(
      this, 0,
      Intent(this, EnLlamadaActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // Ongoing, so it can't be swiped away; alerting once keeps repeated startForeground calls from
    // sounding again.
    return NotificationCompat.Builder(this, FamiliaApp.CANAL_EN_LLAMADA)
      .setSmallIcon(R.drawable.ic_notificacion)
      .setContentTitle(Textos.enLlamadaCon(Sesion.de(this).persona))
      .setOngoing(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOnlyAlertOnce(true)
      .setContentIntent(abrir)
      .build()
  }

  private fun permitido(permiso: String) =
    ContextCompat.checkSelfPermission(this, permiso) == PackageManager.PERMISSION_GRANTED

  // ---- Servidor, renovación y salida ----

  /**
   * La línea se liberó. Si terminó sin motivo, por fallo o sin respuesta, aviso
   * al servidor de que se cuelga; luego me bajo.
   */
  private fun alLiberar(id: Long, fin: Linea.Fin?) {
    // The server hears of the hang-up only for these three endings, and only when an api is
    // available; the call runs on its own thread.
    if (fin == null || fin == Linea.Fin.FALLO || fin == Linea.Fin.SIN_RESPUESTA) {
      FamiliaApp.api(this)?.let { api ->
        Thread { api.colgar(id) }.start()
      }
    }
    // Stopping goes through the main handler, the same thread as the clock and renewal results.
    principal.post { parar() }
  }

  private fun parar() {
    // parado is set first so any post already running bails out; stopSelf then leads to onDestroy,
    // which repeats the teardown on references already null.
    parado = true
    principal.removeCallbacksAndMessages(null)
    video?.salir()
    video = null
    motor = null
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * A failed fetch retries every five seconds: failures one and two schedule another try, and the
   * third sets reintentos to 3 and stops until the engine asks again.
   */
  private fun renovar() {
    if (parado) return
    val api = FamiliaApp.api(this) ?: return
    val id = idLlamada

    Thread {
      // Any result other than Ok, or JSON lacking a permit field, leaves token null and counts as
      // a failure.
      val token = (api.renovar(id) as? Resultado.Ok<JSONObject>)
        ?.valor
        ?.let { PermisoAgora.deOrNull(it)?.token }

      principal.post {
        // Checked again because the service may have stopped while the request was in flight.
        if (parado) return@post
        if (token != null) {
          reintentos = 0
          video?.renovar(token)
        } else {
          // Sin token: se vuelve a pedir a los cinco segundos, hasta el
          // tercer fallo.
          reintentos++
          if (reintentos < 3) principal.postDelayed({ renovar() }, 5_000)
        }
      }
    }.start()
  }
}
