/*
 * Drives Linea, which holds one call at a time, through each way a call can end, passing
 * millisecond times explicitly. Each test records what alLiberar and oyente receive: alLiberar
 * gets the call id and its Fin, or null when this phone hung up, and oyente gets the Fin.
 */
package com.taltabex.familia.llamada

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LineaTest {
    private val permiso = PermisoAgora("casa", "canal", "token", 7)
    private val linea = Linea()
    private val liberadas = mutableListOf<Pair<Long, Linea.Fin?>>()
    private val oidos = mutableListOf<Linea.Fin>()

    init {
        linea.alLiberar = { id, fin -> liberadas += id to fin }
        linea.oyente = { oidos += it }
    }

    @Test
    fun enCursoSoloCuelgaLaColgadaDeSuLlamada() {
        assertTrue(linea.abrir(1, permiso, 1_000))
        // A second call cannot open while the line is busy.
        assertFalse(linea.abrir(2, permiso, 1_000))
        // Duration counts from the moment the other side joins, 0 before that. The call joined at
        // 2000 has lasted 3000 at 5000, and a time before the join gives 0.
        assertEquals(0, linea.duracion(5_000))
        linea.otroEntro(2_000)
        assertEquals(Linea.Fase.EN_CURSO, linea.fase)
        assertEquals(3_000, linea.duracion(5_000))
        assertEquals(0, linea.duracion(1_000))
        // An answered call ignores rechazada and perdida, a colgada for another call id, and the
        // ringing timeout.
        assertNull(linea.alServidor("rechazada"))
        assertNull(linea.alServidor("perdida"))
        assertNull(linea.alServidor("colgada", 2))
        assertNull(linea.vence(100_000))
        assertEquals(Linea.Fin.COLGADA, linea.alServidor("colgada", 1))
        assertEquals(Linea.Fase.LIBRE, linea.fase)
        assertNull(linea.permiso)
        assertEquals(Linea.Fin.COLGADA, linea.tomarFin())
        // tomarFin hands over the end only once.
        assertNull(linea.tomarFin())
        assertEquals(listOf(1L to Linea.Fin.COLGADA), liberadas)
        assertEquals(listOf(Linea.Fin.COLGADA), oidos)
    }

    @Test
    fun losFinalesDeUnaLlamadaQueSuena() {
        linea.abrir(1, permiso, 0)
        assertNull(linea.alServidor("otra cosa"))
        assertEquals(Linea.Fin.RECHAZADA, linea.alServidor("rechazada", 1))
        linea.abrir(2, permiso, 0)
        assertEquals(Linea.Fin.SIN_RESPUESTA, linea.alServidor("perdida"))
        linea.abrir(3, permiso, 0)
        // The ringing ends SONANDO_MS after opening, and one millisecond earlier it has not.
        assertNull(linea.vence(Linea.SONANDO_MS - 1))
        assertEquals(Linea.Fin.SIN_RESPUESTA, linea.vence(Linea.SONANDO_MS))
        linea.abrir(4, permiso, 0)
        assertEquals(Linea.Fin.FALLO, linea.fallo())
        // The line is already free, so a second fallo reports nothing.
        assertNull(linea.fallo())
        linea.abrir(5, permiso, 0)
        linea.tomarFin()
        // Hung up here: no reason to report, and the server is told with a null end.
        assertEquals(5L, linea.colgar())
        assertNull(linea.tomarFin())
        assertNull(linea.colgar())
        linea.otroEntro(0)
        // otroEntro on a free line leaves it LIBRE.
        assertEquals(Linea.Fase.LIBRE, linea.fase)
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), liberadas.map { it.first })
        assertNull(liberadas.last().second)
        // Five calls were released but the listener heard only four endings; the local hang-up is
        // not reported to it.
        assertEquals(4, oidos.size)
    }
}
