/*
 * Runs the video-call flow under Robolectric against the house server `casa` that ConCasa
 * provides. It covers outgoing calls from the main screen and incoming rings from the tablet, with
 * answering, rejecting, and another phone answering first. Every test starts signed in with all
 * permissions granted. Outgoing tests open the call screen and then start the service the tap
 * asked for. Incoming tests push the ring so the notification appears, then replay its pending
 * intents. Assertions compare the phone's shared `Linea.unica` state with the server's record of
 * calls.
 */
package com.taltabex.familia.llamada

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import anfitrion.Anfitrion
import com.taltabex.familia.ConCasa
import com.taltabex.familia.FamiliaApp
import com.taltabex.familia.databinding.ActivityEnLlamadaBinding
import com.taltabex.familia.databinding.ActivityEntranteBinding
import com.taltabex.familia.databinding.ActivityPrincipalBinding
import com.taltabex.familia.datos.Api
import com.taltabex.familia.ui.EnLlamadaActivity
import com.taltabex.familia.ui.EntranteActivity
import com.taltabex.familia.ui.PrincipalActivity
import com.taltabex.familia.ui.Textos
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LlamadaTest : ConCasa() {

    /**
     * A getter, so each read takes a fresh shadow of the notification manager and sees
     * notifications posted or cancelled since the last read.
     */
    private val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun movil() {
        entrado()
        todosLosPermisos()
    }

    /** The system starts the service that the app asked for. */
    private fun servicio() =
        Robolectric.buildService(LlamadaServicio::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    private fun videollamar(): ActivityEnLlamadaBinding {
        val principal = Robolectric.buildActivity(PrincipalActivity::class.java).setup().get()
        ActivityPrincipalBinding.bind(raiz(principal)).videollamar.tocar()
        // The call screen's binding is taken before `servicio()` runs, and `servicio()` consumes
        // the service start that the tap queued.
        val b = ActivityEnLlamadaBinding.bind(raiz(siguiente(EnLlamadaActivity::class.java)))
        servicio()
        return b
    }

    /** The tablet rings the family; the phone's ringing notification. */
    private fun suena(): Notification {
        casa.llamarALaFamilia()
        // The server's new call reaches the phone as a push to the token "fcm-1", and the phone
        // posts the ringing notification under `ID_ENTRANTE`.
        Anfitrion.entregar(casa, "fcm-1")
        return avisos.getNotification(Entrante.ID_ENTRANTE)
    }

    /**
     * Reads a `PendingIntent` stored in a notification extra, such as the answer or decline action
     * of a call notification. `!!` fails the test if the extra is absent.
     */
    private fun Notification.boton(extra: String) = extras.getParcelable(extra, PendingIntent::class.java)!!

    @Test
    fun laTabletContestaCorreElTiempoYColgarCuelgaEnElServidor() {
        val b = videollamar()
        casa.contestar(casa.llamadas.single().id)
        esperar { Linea.unica.fase == Linea.Fase.EN_CURSO }
        // Advancing the main looper one second lets the call timer tick, so its text matches a
        // pattern like 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(b.tiempo.text.matches(Regex("""\d+:\d\d""")))
        b.colgar.tocar()
        // Hanging up must reach the server, which marks the call finished. Only then is the local
        // line expected back at LIBRE.
        esperar { casa.llamadas.single().terminada }
        assertEquals(Linea.Fase.LIBRE, Linea.unica.fase)
    }

    @Test
    fun siLaTabletNoContestaLoDiceYSeCierra() {
        val b = videollamar()
        casa.rechazar(casa.llamadas.single().id)
        // The rejection reaches the phone only through this push. The screen shows the
        // can't-answer text and then closes once three seconds have passed.
        Anfitrion.entregar(casa, "fcm-1")
        esperar { b.tiempo.text.toString() == Textos.noPuede("Rosario") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue((b.root.context as EnLlamadaActivity).isFinishing)
    }

    @Test
    fun unaLlamadaDeLaTabletSuenaYContestarLaAbre() {
        val aviso = suena()
        assertEquals(FamiliaApp.CANAL_LLAMADAS, aviso.channelId)
        assertEquals(Notification.CATEGORY_CALL, aviso.category)
        // Replaying the notification's answer intent opens the ringing screen, which answers and
        // moves on to the call screen. The server then records this member as the one who
        // answered, and the ring notification is gone.
        Robolectric.buildActivity(EntranteActivity::class.java, shadowOf(aviso.boton(Notification.EXTRA_ANSWER_INTENT)).savedIntent).setup()
        siguiente(EnLlamadaActivity::class.java)
        assertEquals(sesion.miembro, casa.llamadas.single().contesta)
        assertEquals(Linea.Fase.EN_CURSO, Linea.unica.fase)
        assertNull(avisos.getNotification(Entrante.ID_ENTRANTE))
    }

    @Test
    fun rechazarEnLaPantallaOEnElAvisoLlegaAlServidor() {
        val pantalla = Robolectric.buildActivity(EntranteActivity::class.java, shadowOf(suena().contentIntent).savedIntent).setup().get()
        ActivityEntranteBinding.bind(raiz(pantalla)).rechazar.tocar()
        esperar { casa.llamadas[0].rechazos == setOf(sesion.miembro) }
        assertTrue(pantalla.isFinishing)
        // A second ring creates a second call on the server, `llamadas[1]`. This time it is
        // declined straight from the notification's decline action, without opening the screen.
        suena().boton(Notification.EXTRA_DECLINE_INTENT).send()
        esperar { casa.llamadas[1].rechazos == setOf(sesion.miembro) }
        assertNull(avisos.getNotification(Entrante.ID_ENTRANTE))
    }

    @Test
    fun siOtroContestaAntesDejaDeSonarYSeCierraLaPantalla() {
        val otro = otroMovil()
        val pantalla = Robolectric.buildActivity(EntranteActivity::class.java, shadowOf(suena().contentIntent).savedIntent).setup().get()
        // Another member answers on the server. The push tells this phone, which must stop ringing
        // and close its ringing screen.
        Api(casa.direccion, otro.clave, FamiliaApp.cliente).contestar(casa.llamadas.single().id)
        Anfitrion.entregar(casa, "fcm-1")
        esperar { pantalla.isFinishing }
        assertNull(avisos.getNotification(Entrante.ID_ENTRANTE))
    }
}
