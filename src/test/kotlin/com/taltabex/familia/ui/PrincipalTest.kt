/*
 * Robolectric tests for PrincipalActivity against the house server `casa`. They cover the status
 * line and buttons shown for the server's state, dialing, opening a video call, the asleep
 * question, and the missed-call notification with its actions. `principal` can take an intent,
 * which lets a notification action's saved intent be replayed into the screen. House state arrives
 * asynchronously, so tests wait for the status line before asserting on it.
 */
package com.taltabex.familia.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import anfitrion.Anfitrion
import com.taltabex.familia.ConCasa
import com.taltabex.familia.databinding.ActivityEnLlamadaBinding
import com.taltabex.familia.databinding.ActivityPrincipalBinding
import com.taltabex.familia.llamada.Entrante
import com.taltabex.familia.llamada.Linea
import com.taltabex.familia.llamada.Notificaciones
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PrincipalTest : ConCasa() {

    private fun principal(intent: Intent? = null) =
        Robolectric.buildActivity(PrincipalActivity::class.java, intent).setup().get()

    private fun vistas(a: PrincipalActivity) = ActivityPrincipalBinding.bind(raiz(a))

    @Test
    fun muestraSuNombreLaTabletSinConexionYLosBotones() {
        entrado()
        casa.desconectar()
        // Offline for two hours gives the two-hour text. Voice calling stays enabled while video
        // calling is disabled.
        casa.desde = Instant.now().minus(Duration.ofHours(2))
        val b = vistas(principal())
        esperar { b.linea.isShown }
        assertEquals("Rosario", b.nombre.text.toString())
        assertEquals("R", b.cara.text.toString())
        assertEquals("La tablet lleva 2 horas sin conexión.", b.linea.text.toString())
        assertTrue(b.llamar.isEnabled)
        assertFalse(b.videollamar.isEnabled)
        assertTrue(b.familiaYOpciones.isShown)
        // On the small display the status line pushes the admin's entry down; the screen scrolls to it.
        val entrada = b.familiaYOpciones
        // With `immediate` set to true, the scrolling parent is asked to bring the whole admin
        // entry into view. After idling, the entry's visible rectangle must be its full height.
        entrada.requestRectangleOnScreen(Rect(0, 0, entrada.width, entrada.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        val visible = Rect()
        assertTrue(entrada.getGlobalVisibleRect(visible) && visible.height() == entrada.height)
    }

    @Test
    fun sinElNumeroDeLaTabletNoLlamaYSinSerAdminNoHayOpciones() {
        otroMovil()
        // The sign-in is saved straight from `otroMovil` and no mailbox push is delivered, so the
        // phone never gets the tablet's number.
        sesion.guardarAlta(casa.direccion, otroMovil())
        val b = vistas(principal())
        esperar { b.linea.isShown }
        assertEquals(Textos.SIN_NUMERO, b.linea.text.toString())
        assertFalse(b.llamar.isEnabled)
        assertTrue(b.videollamar.isEnabled)
        assertFalse(b.familiaYOpciones.isShown)
    }

    @Test
    fun llamarMarcaElNumeroDeLaTablet() {
        entrado()
        todosLosPermisos()
        vistas(principal()).llamar.tocar()
        val llamada = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, llamada.action)
        // The dial intent's scheme-specific part is the tablet's number.
        assertEquals(casa.numero, llamada.data!!.schemeSpecificPart)
    }

    @Test
    fun videollamarAbreLaLlamada() {
        entrado()
        todosLosPermisos()
        vistas(principal()).videollamar.tocar()
        val enLlamada = ActivityEnLlamadaBinding.bind(raiz(siguiente(EnLlamadaActivity::class.java)))
        assertEquals(Textos.LLAMANDO, enLlamada.tiempo.text.toString())
        // Before the tablet answers, the call screen shows the calling text. The line is SONANDO,
        // with the same id as the server's only call.
        assertEquals(Linea.Fase.SONANDO, Linea.unica.fase)
        assertEquals(Linea.unica.id, casa.llamadas.single().id)
    }

    @Test
    fun dormidaPreguntaCarmelaYSeRespondeQueNoYQueSi() {
        entrado()
        todosLosPermisos()
        casa.duerme = true
        val b = vistas(principal())
        b.videollamar.tocar()
        esperar { b.pregunta.isShown }
        assertEquals(Textos.pregunta("Rosario"), b.preguntaTexto.text.toString())
        b.noLlamare.tocar()
        esperar { casa.noDesperto.isNotEmpty() }
        // Answering no records this member, paired with true, in the server's `noDesperto`, and
        // leaves a "called at" note.
        assertEquals(sesion.miembro!! to true, casa.noDesperto.single())
        assertFalse(b.pregunta.isShown)
        assertTrue(b.linea.text.startsWith("Llamaste a las "))
        b.videollamar.tocar()
        esperar { b.pregunta.isShown }
        b.siSuene.tocar()
        siguiente(EnLlamadaActivity::class.java)
        // Answering yes opens the call screen. The earlier no created no call, so the server holds
        // exactly one.
        assertEquals(1, casa.llamadas.size)
    }

    @Test
    fun unaPerdidaAvisaDejaLaLineaYSuBotonVideollama() {
        entrado()
        todosLosPermisos()
        val id = casa.llamarALaFamilia()
        // The tablet rings and gives up, so the phone receives a missed-call notification with the
        // video call action first and the voice call action second.
        casa.rendirse(id)
        Anfitrion.entregar(casa, "fcm-1")
        val aviso = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Entrante.ID_PERDIDA)
        assertEquals(listOf(Notificaciones.VIDEOLLAMAR, Notificaciones.LLAMAR), aviso.actions.map { it.title.toString() })
        val b = vistas(principal())
        // The main screen's line shows the missed call's time, formatted in the system zone.
        val hora = Textos.hora(sesion.perdida!!, ZoneId.systemDefault())
        assertEquals(Notificaciones.lineaPerdida(hora), b.linea.text.toString())
        // Its Videollamar button.
        val boton: Notification.Action = aviso.actions[0]
        // Replaying the video call action's intent into the main screen opens a new call, the
        // server's second.
        principal(shadowOf(boton.actionIntent).savedIntent)
        siguiente(EnLlamadaActivity::class.java)
        assertEquals(2, casa.llamadas.size)
    }
}
