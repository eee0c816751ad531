package com.taltabex.familia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import anfitrion.Anfitrion
import casa.ServidorCasa
import com.taltabex.familia.datos.Alta
import com.taltabex.familia.datos.Api
import com.taltabex.familia.datos.CopiaAlmacen
import com.taltabex.familia.datos.Resultado
import com.taltabex.familia.datos.Sesion
import com.taltabex.familia.llamada.Entrante
import com.taltabex.familia.llamada.Linea
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

/** The app under Robolectric against the casa stand-in, with the host's part done by Anfitrion. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PantallaCompleta::class])
abstract class ConCasa {
    lateinit var casa: ServidorCasa
    val app: Application get() = RuntimeEnvironment.getApplication()
    val sesion: Sesion get() = Sesion.de(app)

    @Before
    fun arrancar() {
        casa = Anfitrion.arrancar()
    }

    @After
    fun parar() {
        // The app's process-wide state outlives each test here, as it would outlive a screen.
        Linea.unica.colgar()
        Entrante.tomar()
        CopiaAlmacen.alCambiar = null
        PantallaCompleta.concedida = false
        casa.parar()
    }

    /** Another phone joins with the tablet's digits. */
    fun otroMovil(): Alta = (Api(casa.direccion, null, FamiliaApp.cliente).alta(cifras = casa.cifras) as Resultado.Ok).valor

    /** This phone joined as EntrarActivity leaves it, with an FCM token at the server and the tablet's data. */
    fun entrado(token: String = "fcm-1"): Alta {
        val alta = otroMovil()
        sesion.guardarAlta(casa.direccion, alta)
        Anfitrion.nuevoToken(token)
        esperar { casa.miembros.last().fcm == token }
        // The server pushes "buzon" for the mailbox item that the joining left.
        Anfitrion.entregar(casa, token)
        esperar { sesion.numeroD40 != null && casa.miembros.last().buzon.isEmpty() }
        return alta
    }

    fun permitir(vararg permisos: String) = shadowOf(app).grantPermissions(*permisos)

    /** The user answers the system's permission dialog that the screen opened; gives what was asked. */
    fun responder(a: Activity, concede: Boolean): List<String> {
        val dialogo = shadowOf(a).nextStartedActivityForResult.intent
        val permisos = dialogo.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (concede) permitir(*permisos)
        val r = if (concede) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(a).receiveResult(dialogo, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permisos)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permisos.size) { r }))
        shadowOf(Looper.getMainLooper()).idle()
        return permisos.toList()
    }

    fun todosLosPermisos() {
        permitir(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
        )
        PantallaCompleta.concedida = true
    }

    /** Runs the main looper until the condition holds, as the app's background work lands there. */
    fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicion()) return
            check(System.currentTimeMillis() < fin) { "no llegó a pasar" }
            Thread.sleep(10)
        }
    }

    fun <A : Activity> abrir(clase: Class<A>): ActivityController<A> = Robolectric.buildActivity(clase).setup()

    /** What the system opens next, once a screen has started it. */
    fun <A : Activity> siguiente(clase: Class<A>): A {
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        check(intent?.component?.className == clase.name) { "se abrió $intent" }
        return Robolectric.buildActivity(clase, intent).setup().get()
    }

    /** The screen's own layout, for its binding's bind. */
    fun raiz(a: Activity): View = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    fun View.tocar() {
        performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The system setting that lets the app ring like a call (full-screen intents, Android 14), as a user sets it. */
@Implements(NotificationManager::class)
class PantallaCompleta : ShadowNotificationManager() {
    @Implementation
    protected fun canUseFullScreenIntent(): Boolean = concedida

    companion object {
        var concedida = false
    }
}
