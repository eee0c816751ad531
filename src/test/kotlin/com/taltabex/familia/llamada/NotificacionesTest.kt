/*
 * Checks two time rules of Notificaciones that need no Android. A missed-call notice lasts until
 * 04:00 on the next calendar day in the given zone. The time left to ring counts from when the
 * ring was sent.
 */
package com.taltabex.familia.llamada

import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificacionesTest {
    private val madrid = ZoneId.of("Europe/Madrid")

    /**
     * Epoch millis for a given day, hour and minute of one fixed month, in Madrid unless another
     * zone is passed.
     */
    private fun ms(dia: Int, hora: Int, minuto: Int = 0, zona: ZoneId = madrid) =
        ZonedDateTime.of(2026, 12, dia, hora, minuto, 0, 0, zona).toInstant().toEpochMilli()

    @Test
    fun unaPerdidaValeHastaLasCuatroDelDiaSiguienteEnSuZona() {
        // Wednesday 16th.
        assertEquals(ms(17, 4), Notificaciones.caduca(ms(16, 23), madrid))
        // A notice at 08:00 lasts 20 hours, until 04:00 the next morning.
        assertEquals(Duration.ofHours(20).toMillis(), Notificaciones.caduca(ms(16, 8), madrid) - ms(16, 8))
        // 00:30 already falls on the next calendar day in Madrid, so the notice lasts until 04:00
        // of the day after that.
        assertEquals(ms(18, 4), Notificaciones.caduca(ms(17, 0, 30), madrid))
        // The same instant is still Wednesday in New York, so it lasts until 04:00 there.
        val nuevaYork = ZoneId.of("America/New_York")
        assertEquals(ms(17, 4, zona = nuevaYork), Notificaciones.caduca(ms(17, 0, 30), nuevaYork))
        assertTrue(Notificaciones.vigente(ms(16, 23), ms(17, 3, 59), madrid))
        assertFalse(Notificaciones.vigente(ms(16, 23), ms(17, 4), madrid))
    }

    @Test
    fun loQueLeQuedaDeSonarSeCuentaDesdeElEnvio() {
        // Sent at 1,000 and now 11,000, so 10,000 ms have passed and 35,000 of 45,000 remain. A
        // send time later than now gives the full 45,000, and so does a send time of 0. Exactly
        // 45,000 ms elapsed gives null.
        assertEquals(35_000L, Notificaciones.restante(1_000, 11_000))
        assertEquals(45_000L, Notificaciones.restante(20_000, 10_000))
        assertEquals(45_000L, Notificaciones.restante(0, 99_000))
        assertNull(Notificaciones.restante(1_000, 46_000))
    }
}
