/*
 * Unit tests for ModeloPrincipal, the state behind the main screen, with no Android involved. They
 * use one fixed instant at 12:00 UTC. `vista(ahora, zona)` builds what the screen shows, `linea`
 * picks the single status message of highest weight, and `tocar`, `responderSi` and `responderNo`
 * drive the question asked when the tablet is asleep.
 */
package com.taltabex.familia.ui

import com.taltabex.familia.datos.Casa
import com.taltabex.familia.llamada.Notificaciones
import com.taltabex.familia.ui.ModeloPrincipal.Paso
import com.taltabex.familia.ui.ModeloPrincipal.Tono
import com.taltabex.familia.ui.ModeloPrincipal.Toque
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModeloPrincipalTest {
    private val utc = ZoneOffset.UTC
    private val ahora = Instant.parse("2026-12-17T12:00:00Z").toEpochMilli()
    private val m = ModeloPrincipal("Rosario", "admin", "+34612345678")

    /**
     * Builds a house state from role, connected, offline-since text and asleep flag. The last two
     * fields are null.
     */
    private fun casa(conectada: Boolean = true, desde: String? = null, duerme: Boolean? = false) =
        Casa("admin", conectada, desde, duerme, null, null)

    /**
     * The status line as a (text, tone) pair, or null when nothing is shown.
     */
    private fun linea() = m.vista(ahora, utc).linea?.let { it.texto to it.tono }

    @Test
    fun laLineaEsLaDeMasPeso() {
        assertNull(linea())
        // A missed call an hour before 12:00 UTC is shown as 11:00, in amber.
        m.perdidaA = ahora - 3_600_000
        assertEquals(Notificaciones.lineaPerdida("11:00") to Tono.AMBAR, linea())
        m.casa = casa(conectada = false, desde = "2026-12-17T10:00:00Z")
        assertEquals("La tablet lleva 2 horas sin conexión." to Tono.AMBAR, linea())
        assertFalse(m.vista(ahora, utc).videollamarActivo)
        // 12:30 at +01:00 is 11:30 UTC, so the tablet has been offline for 30 minutes.
        m.casa = casa(conectada = false, desde = "2026-12-17T12:30:00+01:00")
        assertEquals("La tablet lleva 30 minutos sin conexión.", linea()!!.first)
        // A since-value that cannot be parsed falls back to the generic offline text.
        m.casa = casa(conectada = false, desde = "ayer")
        assertEquals(Textos.TABLET_SIN_CONEXION, linea()!!.first)
        m.sinRed = "sin red"
        // By weight, from lowest to highest: missed call, offline, no network, failure. Each later
        // one replaces the earlier ones.
        assertEquals("sin red", linea()!!.first)
        m.fallo = "fallo"
        assertEquals("fallo", linea()!!.first)
    }

    @Test
    fun sinNumeroNiNombreNiAdministrar() {
        // A blank name shows as "Ella". A null number disables calling and shows `SIN_NUMERO`,
        // while video calling stays on, and a `familiar` gets no admin entry.
        val otro = ModeloPrincipal(" ", "familiar", null)
        val v = otro.vista(ahora, utc)
        assertEquals(Textos.SIN_NUMERO, v.linea!!.texto)
        assertFalse(v.llamarActivo)
        assertTrue(v.videollamarActivo)
        assertFalse(v.familiaYOpciones)
        assertEquals("Ella", v.nombre)
        otro.perdidaA = ahora - 24 * 3_600_000
        // `SIN_NUMERO` still wins over a day-old missed call.
        assertEquals(Textos.SIN_NUMERO, otro.vista(ahora, utc).linea!!.texto)
    }

    @Test
    fun dormidaPreguntaUnaVezYElNoDejaLaNotaGris() {
        assertEquals(Paso.SEGUIR, m.tocar(Toque.VIDEOLLAMAR))
        m.casa = casa(duerme = true)
        assertEquals(Paso.PREGUNTAR, m.tocar(Toque.VIDEOLLAMAR))
        assertEquals(Toque.VIDEOLLAMAR, m.vista(ahora, utc).pregunta)
        // `responderSi` returns the pending touch once and clears it, so a second answer gives
        // null.
        assertEquals(Toque.VIDEOLLAMAR, m.responderSi())
        assertNull(m.responderSi())
        m.tocar(Toque.LLAMAR)
        assertEquals(Toque.LLAMAR, m.responderNo(ahora, utc))
        assertNull(m.responderNo(ahora, utc))
        // Answering no leaves a grey note with the time of the touch. A failure then outranks it
        // in amber.
        assertEquals(Textos.llamaste("12:00", "Rosario") to Tono.GRIS, linea())
        m.fallo = "fallo"
        assertEquals("fallo" to Tono.AMBAR, linea())
        m.tocar(Toque.LLAMAR)
        m.duermeDeRepente(Toque.VIDEOLLAMAR)
        assertEquals(Toque.VIDEOLLAMAR, m.vista(ahora, utc).pregunta)
        // `duermeDeRepente` replaces the pending question and clears the grey note.
        assertNull(linea())
    }
}
