/*
 * Covers EntrarActivity, the screen for joining and setup. It tests joining with the tablet's
 * digits or with an invitation link, the permission steps, the test ring and the handoff to the
 * main screen, plus uploading the push token. One main button, `b.boton`, moves through the texts
 * in `Textos.pasos` and then `BOTON_PRUEBA`, so tests read its text to tell which step is showing.
 * `responder` answers a permission request and `permitir` grants one directly.
 * `c.pause().resume()` stands for coming back from settings, after which the screen shows the next
 * step.
 */
package com.taltabex.familia.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import anfitrion.Anfitrion
import com.taltabex.familia.ConCasa
import com.taltabex.familia.FamiliaApp
import com.taltabex.familia.PantallaCompleta
import com.taltabex.familia.databinding.ActivityEntranteBinding
import com.taltabex.familia.databinding.ActivityEntrarBinding
import com.taltabex.familia.databinding.ActivityPrincipalBinding
import com.taltabex.familia.datos.Api
import com.taltabex.familia.datos.Motivo
import com.taltabex.familia.datos.Resultado
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EntrarTest : ConCasa() {

    /**
     * A null intent launches the screen with no invitation link.
     */
    private fun entrar(intent: Intent? = null) =
        Robolectric.buildActivity(EntrarActivity::class.java, intent).setup()

    private fun vistas(c: org.robolectric.android.controller.ActivityController<EntrarActivity>) =
        ActivityEntrarBinding.bind(raiz(c.get()))

    @Test
    fun entraConLasCifrasDeLaTabletYPasaALosPasos() {
        val c = entrar()
        val b = vistas(c)
        assertEquals(Textos.CAMPO_CIFRAS, b.campoCifras.hint)
        b.campoCifras.setText(casa.cifras)
        b.boton.tocar()
        // The right digits open a session as admin, holding the single member's key. The screen
        // then shows the ready mark and three step rows.
        esperar { sesion.abierta }
        assertEquals(casa.miembros.single().clave, sesion.clave)
        assertEquals("admin", sesion.papel)
        esperar { b.boton.text == Textos.pasos[0].boton }
        assertEquals(Textos.listo(null), b.titulo.text.toString())
        assertTrue(b.marcaListo.isShown)
        assertEquals(3, b.pasos.childCount)
        // Her name and the tablet's number come with the mailbox push once the phone's token is at the server.
        Anfitrion.nuevoToken("fcm-1")
        esperar { casa.miembros.single().fcm == "fcm-1" }
        Anfitrion.entregar(casa, "fcm-1")
        esperar { sesion.numeroD40 == casa.numero }
        assertEquals(casa.persona, sesion.persona)
        // The brand line is checked after a pause and resume, once the push has stored the
        // person's name.
        c.pause().resume()
        assertEquals(Textos.marca(casa.persona), b.marca.text.toString())
    }

    @Test
    fun unasCifrasMalasDicenElErrorYProbarOtraVez() {
        val b = vistas(entrar())
        // Digits that match no house give the `NO_EXISTE` error and a retry button, and the
        // session stays closed.
        b.campoCifras.setText("000000")
        b.boton.tocar()
        esperar { b.estado.isShown }
        assertEquals(Textos.error(Motivo.NO_EXISTE), b.estado.text.toString())
        assertEquals(Textos.BOTON_REINTENTAR, b.boton.text.toString())
        assertFalse(sesion.abierta)
    }

    @Test
    fun entraConElEnlaceDeUnaInvitacionConSusNombres() {
        val admin = otroMovil()
        val creada = (Api(casa.direccion, admin.clave, FamiliaApp.cliente).invitar("veci0002", "Paco") as Resultado.Ok).valor
        // The link as the admin shares it.
        val enlace = Textos.invitacion("Lucía", casa.persona, creada.enlace).substringAfter("app: ")
        val b = vistas(entrar(Intent(Intent.ACTION_VIEW, Uri.parse(enlace))))
        // The title, the brand and the initial come from the link's fragment, and the digits field
        // is hidden because the link replaces it.
        assertEquals(Textos.titulo("Lucía", "Rosario"), b.titulo.text.toString())
        assertEquals(Textos.marca("Rosario"), b.marca.text.toString())
        assertEquals("R", b.cara.text.toString())
        assertFalse(b.campoCifras.isShown)
        b.boton.tocar()
        esperar { sesion.abierta }
        assertEquals("familiar", sesion.papel)
        assertEquals("Paco", sesion.nombre)
        // Joining through the invitation links agenda person 1, the invited `veci0002`, to this
        // phone's member id.
        assertEquals(sesion.miembro, casa.agenda.getJSONArray("personas").getJSONObject(1).getLong("miembro"))
    }

    @Test
    fun losPasosPidenSusPermisosYSiguenAlConcederlos() {
        entrado()
        val c = entrar()
        val b = vistas(c)
        b.boton.tocar()
        // `responder` returns the permissions the step asked for and answers them, here with a
        // refusal.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), responder(c.get(), concede = false))
        // Refused: the app's settings are offered.
        assertEquals(Textos.ABRIR_AJUSTES, b.botonSecundario.text.toString())
        b.botonSecundario.tocar()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Granted there: back in the app, the next step.
        permitir(Manifest.permission.POST_NOTIFICATIONS)
        c.pause().resume()
        assertEquals(Textos.pasos[1].boton, b.boton.text.toString())
        assertFalse(b.botonSecundario.isShown)
        b.boton.tocar()
        // The second step asks for microphone and camera together. The third sends the user to the
        // full-screen-intent setting, whose grant is set directly on `PantallaCompleta`.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), responder(c.get(), concede = true))
        assertEquals(Textos.pasos[2].boton, b.boton.text.toString())
        b.boton.tocar()
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
        PantallaCompleta.concedida = true
        c.pause().resume()
        assertEquals(Textos.BOTON_PRUEBA, b.boton.text.toString())
    }

    @Test
    fun laPruebaSuenaYAlContestarlaPasaALaPrincipal() {
        entrado()
        todosLosPermisos()
        val c = entrar()
        val b = vistas(c)
        assertEquals(Textos.pruebaExplicacion("Rosario"), b.explicacion.text.toString())
        b.boton.tocar()
        // The test ring is sent to the server. Delivering the push produces exactly one
        // notification.
        esperar { b.estado.text == Textos.PRUEBA_ENVIADA }
        Anfitrion.entregar(casa, "fcm-1")
        val aviso = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        // The user opens the ringing screen from the notification and answers.
        c.pause()
        val entrante = Robolectric.buildActivity(EntranteActivity::class.java, shadowOf(aviso.contentIntent).savedIntent).setup().get()
        ActivityEntranteBinding.bind(raiz(entrante)).contestar.tocar()
        assertTrue(sesion.entrada)
        // Answering the test ring marks the session as entered and makes the server record
        // `probado` for the member.
        esperar { casa.miembros.last().probado != null }
        c.resume()
        // On resuming, the setup screen finishes and the main screen opens. Its call button is
        // enabled and no status line is shown.
        assertTrue(c.get().isFinishing)
        val principal = ActivityPrincipalBinding.bind(raiz(siguiente(PrincipalActivity::class.java)))
        esperar { principal.llamar.isEnabled }
        assertEquals("Rosario", principal.nombre.text.toString())
        assertFalse(principal.linea.isShown)
    }

    @Test
    fun elTokenDeFcmLlegaAlServidor() {
        // With a sign-in saved, a new token alone must reach the server's member record.
        sesion.guardarAlta(casa.direccion, otroMovil())
        Anfitrion.nuevoToken("fcm-nuevo")
        esperar { casa.miembros.single().fcm == "fcm-nuevo" }
    }
}
