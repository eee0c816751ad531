package com.taltabex.familia.llamada

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import com.taltabex.familia.FamiliaApp
import com.taltabex.familia.R
import com.taltabex.familia.datos.Sesion
import com.taltabex.familia.ui.EntranteActivity
import com.taltabex.familia.ui.ModeloPrincipal
import com.taltabex.familia.ui.PrincipalActivity
import com.taltabex.familia.ui.Textos
import java.time.ZoneId

/**
 * La notificación de llamada entrante.
 *
 * Sirve a dos avisos: la llamada de verdad y la prueba "la app llegó". Ninguno
 * suena si la línea no está libre o si ya hay otro aviso sonando.
 */
object Entrante {

    /**
     * For the "the app arrived" test, id is 0 and prueba is true.
     */
    class Sonando(val id: Long, val prueba: Boolean)

    private const val TAG = "Entrante"

    /** Id de la notificación de llamada entrante, la misma para la llamada y
     *  la prueba. */
    const val ID_ENTRANTE = 3001

    /** Id de la notificación de llamada perdida. */
    const val ID_PERDIDA = 3002

    const val EXTRA_ID = "id"
    const val EXTRA_PRUEBA = "prueba"

    const val ACCION_VER = "com.taltabex.familia.llamada.VER"
    const val ACCION_CONTESTAR = "com.taltabex.familia.llamada.CONTESTAR"
    const val ACCION_RECHAZAR = "com.taltabex.familia.llamada.RECHAZAR"

    /** Los botones de la notificación de llamada perdida. */
    const val ACCION_LLAMAR = "com.taltabex.familia.llamada.LLAMAR"
    const val ACCION_VIDEOLLAMAR = "com.taltabex.familia.llamada.VIDEOLLAMAR"

    /**
     * UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request code,
     * so the reject button always carries the id that is ringing now.
     */
    private const val FLAGS =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /** El aviso que está sonando, si hay alguno. */
    @Volatile
    var sonando: Sonando? = null
        private set

    /** Quien lleve el aviso en pantalla (la activity del entrante) escucha
     *  aquí para cerrarse cuando el aviso se cancele o caduque. */
    @Volatile
    var oyente: (() -> Unit)? = null

    private val principal = Handler(Looper.getMainLooper())
    /**
     * This holds the application context, so quitar can cancel the alert after the caller's
     * context is gone.
     */
    private var contexto: Context? = null

    /**
     * This runs on the main looper. With a null id it turns off whatever is ringing.
     */
    private val caducar = Runnable { cancelar(null) }

    /**
     * Da el aviso de una llamada entrante. [restanteMs] es lo que queda para
     * que el servidor se rinda: una llamada hecha hace treinta segundos sube
     * con lo que le queda y se da por perdida cuando lo cumpla.
     */
    @Synchronized
    fun entra(ctx: Context, id: Long, restanteMs: Long = Notificaciones.SONAR_MS): Boolean {
        // Otra llamada sonando o en curso tapa este aviso.
        if (Linea.unica.fase != Linea.Fase.LIBRE || sonando != null) {
            Log.d(TAG, "ignorada: entra con otra llamada en marcha")
            return false
        }

        val api = FamiliaApp.api(ctx)
        if (api == null) {
            // Sin API no hay a quién responder: nada que mostrar.
            return false
        }

        // The default gives 45 s. A call the server placed 30 s ago should pass 15000.
        return sonar(ctx, Sonando(id, prueba = false), restanteMs)
    }

    /**
     * La prueba "la app llegó". Suena como una entrante, pero sólo si la
     * línea está libre y no hay otro aviso sonando.
     */
    @Synchronized
    fun prueba(ctx: Context): Boolean {
        if (Linea.unica.fase != Linea.Fase.LIBRE || sonando != null) return false
        if (FamiliaApp.api(ctx) == null) return false
        return sonar(ctx, Sonando(0L, prueba = true), restanteMs = Notificaciones.SONAR_MS)
    }

    private fun sonar(ctx: Context, s: Sonando, restanteMs: Long): Boolean {
        // Sin permiso de notificar no hay aviso que dar.
        if (!puedeNotificar(ctx)) return false

        // This is set under the lock before notifying, so a concurrent entra or prueba sees it and
        // backs off.
        sonando = s
        contexto = ctx.applicationContext

        // FLAG_INSISTENT repeats the sound until the notification is cancelled or times out.
        val notificacion = entrante(ctx, s, restanteMs).apply { flags = flags or Notification.FLAG_INSISTENT }
        NotificationManagerCompat.from(ctx).notify(ID_ENTRANTE, notificacion)

        // Si nadie contesta ni rechaza, pasado [restanteMs] el aviso se
        // cancela solo.
        principal.removeCallbacks(caducar)
        principal.postDelayed(caducar, restanteMs)
        return true
    }

    /** Se apaga el aviso. Si se le da una [id], sólo se apaga esa llamada.
     *  Devuelve si de verdad se apagó algo. */
    @Synchronized
    fun cancelar(id: Long?): Boolean {
        val s = sonando ?: return false
        // A cancel meant for another call leaves the current alert ringing.
        if (id != null && id != s.id) return false
        quitar()
        // This is called inside the lock, so the listener must not block.
        oyente?.invoke()
        return true
    }

    /** Quien contesta o rechaza se lleva la llamada: así el botón de la
     *  notificación y la activity que abre no pueden actuar los dos. */
    @Synchronized
    fun tomar(): Sonando? {
        // Only the first caller gets the call; every later caller gets null.
        val s = sonando ?: return null
        quitar()
        return s
    }

    private fun quitar() {
        sonando = null
        principal.removeCallbacks(caducar)
        // contexto is null only if nothing has rung since the process started.
        contexto?.let { NotificationManagerCompat.from(it).cancel(ID_ENTRANTE) }
    }

    /**
     * Se colgó sin contestar: se apaga el aviso, se deja constancia en la
     * sesión y, si se puede, se muestra la notificación de llamada perdida con
     * botones para devolverla.
     */
    @Synchronized
    fun perdida(ctx: Context, id: Long) {
        // Se apaga el aviso sólo si es de esta llamada.
        cancelar(id)

        val sesion = Sesion.de(ctx)
        // With no open session, nothing is recorded and nothing is shown.
        if (!sesion.abierta) return
        val ahora = System.currentTimeMillis()
        sesion.perdida = ahora
        if (!puedeNotificar(ctx)) return

        val t = Notificaciones.textos("perdida", sesion.persona, Textos.hora(ahora, ZoneId.systemDefault()))

        // Each PendingIntent here has its own request code: 10, 11 and 12, while the incoming
        // alert uses 1 to 3. So none of them overwrites another.
        val mirar = PendingIntent.getActivity(
            ctx,
            10,
            Intent(ctx, PrincipalActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            FLAGS,
        )

        val aviso = NotificationCompat.Builder(ctx, FamiliaApp.CANAL_PERDIDAS)
            .setSmallIcon(R.drawable.ic_notificacion)
            .setContentTitle(t.titulo)
            .setContentText(t.texto)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setWhen(ahora)
            .setTimeoutAfter(Notificaciones.caduca(ahora, ZoneId.systemDefault()) - ahora)
            .setContentIntent(mirar)
            .addAction(0, t.acciones[0], haciaPrincipal(ctx, 11, ACCION_VIDEOLLAMAR, ModeloPrincipal.Toque.VIDEOLLAMAR))
            .addAction(0, t.acciones[1], haciaPrincipal(ctx, 12, ACCION_LLAMAR, ModeloPrincipal.Toque.LLAMAR))
            .build()

        // Con id estable: una perdida nueva reemplaza a la anterior.
        NotificationManagerCompat.from(ctx).notify(ID_PERDIDA, aviso)
    }

    /** Se retira el aviso y la constancia de la llamada perdida. */
    fun quitarPerdida(ctx: Context) {
        Sesion.de(ctx).perdida = null
        NotificationManagerCompat.from(ctx).cancel(ID_PERDIDA)
    }

    /** Abre la pantalla principal con la acción y el toque de un botón de la
     *  notificación. */
    private fun haciaPrincipal(ctx: Context, codigo: Int, accion: String, toque: ModeloPrincipal.Toque): PendingIntent =
        PendingIntent.getActivity(
            ctx,
            codigo,
            Intent(ctx, PrincipalActivity::class.java).setAction(accion).putExtra(PrincipalActivity.EXTRA_TOQUE, toque.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            FLAGS,
        )

    private fun entrante(ctx: Context, s: Sonando, restanteMs: Long): Notification {
        // Llamada y prueba comparten canal y aspecto; sólo cambian los textos.
        val t = Notificaciones.textos(if (s.prueba) "prueba" else "entra", Sesion.de(ctx).persona, "")
        // CallStyle requires a Person; it shows the title as the caller.
        val persona = Person.Builder().setName(t.titulo).setImportant(true).build()

        val mirarla = PendingIntent.getActivity(
            ctx,
            1,
            EntranteActivity.intent(ctx, ACCION_VER),
            FLAGS,
        )

        val contestar = PendingIntent.getActivity(
            ctx,
            2,
            EntranteActivity.intent(ctx, ACCION_CONTESTAR),
            FLAGS,
        )

        // Rechazar va por broadcast, sin abrir ninguna pantalla: el receptor
        // apaga el aviso y avisa al servidor.
        val rechazar = PendingIntent.getBroadcast(
            ctx,
            3,
            Intent(ctx, AccionLlamada::class.java)
                .setAction(ACCION_RECHAZAR)
                .putExtra(EXTRA_ID, s.id)
                .putExtra(EXTRA_PRUEBA, s.prueba),
            FLAGS,
        )

        // forIncomingCall takes the decline intent first, then the answer intent.
        val estilo = NotificationCompat.CallStyle.forIncomingCall(persona, rechazar, contestar)
            .setIsVideo(true)
            .setAnswerButtonColorHint(Notificaciones.VERDE_CONTESTAR)
            .setDeclineButtonColorHint(Notificaciones.NEUTRO_RECHAZAR)

        return NotificationCompat.Builder(ctx, FamiliaApp.CANAL_LLAMADAS)
            .setSmallIcon(R.drawable.ic_notificacion)
            .setContentTitle(t.titulo)
            .setContentText(t.texto)
            .setStyle(estilo)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setTimeoutAfter(restanteMs)
            .setFullScreenIntent(mirarla, true)
            .setContentIntent(mirarla)
            .build()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Before that it needs no grant.
     */
    private fun puedeNotificar(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
