/*
 * Covers CopiaAgenda, which keeps the agenda and option edits still to be sent to the tablet, and
 * CopiaAlmacen, which stores a copy in a Sesion. It also covers RecogerBuzon against a running
 * ServidorCasa. sesion builds a Sesion over an in-memory map, where writing null removes the key,
 * and sets its papel. CopiaAlmacen.alCambiar is process-wide, so soltar clears it after every
 * test.
 */
package com.taltabex.familia.datos

import casa.ServidorCasa
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CopiaTest {
    private val agenda = Agenda(listOf(Persona("a", "Ana", "hija", "+34600000001"), Persona("b", "Blas", "", "+34600000002")), 1, 4)
    /**
     * The agenda's version, 4, is the base that the pending changes are built on.
     */
    private val copia = CopiaAgenda(agenda, Opciones(contestarSola = true, decirQueDuerme = false))

    private fun sesion(papel: String?) = Sesion(object : Almacen {
        val datos = mutableMapOf<String, String>()
        override fun leer(clave: String) = datos[clave]
        override fun escribir(clave: String, valor: String?) {
            if (valor == null) datos.remove(clave) else datos[clave] = valor
        }
    }).apply { this.papel = papel }

    @After
    fun soltar() {
        CopiaAlmacen.alCambiar = null
    }

    @Test
    fun loPendienteParaElD40JuntaAgendaYOpcionesDesdeLaMismaBase() {
        assertFalse(copia.hayCambio)
        // With no edits, nothing is pending and the object to send is empty.
        assertEquals("{}", copia.paraElD40().toString())
        // The rows are a, mark, b; moving row 2 to the top puts b first.
        val movida = copia.mover(2, 0)
        assertEquals(4, movida.paraElD40().getInt("base"))
        assertEquals("b", movida.paraElD40().getJSONObject("agenda").getJSONArray("personas").getJSONObject(0).getString("id"))
        val conOpciones = movida.conOpciones(Opciones(contestarSola = false, decirQueDuerme = false))
        // Once the options differ, they are sent too, next to the agenda and the base.
        assertEquals(setOf("agenda", "base", "opciones"), conOpciones.paraElD40().keys().asSequence().toSet())
        // A second edit still starts from the version that the tablet holds, and keeps the options.
        val otra = conOpciones.quitar("a").paraElD40()
        assertEquals(4, otra.getInt("base"))
        assertEquals(false, otra.getJSONObject("opciones").getBoolean("contestar_sola"))
        assertEquals(listOf("b"), Agenda.de(otra.getJSONObject("agenda")).personas.map { it.id })
        // Changing the returned object leaves the pending state as it was; only confirmada clears
        // it.
        conOpciones.paraElD40().remove("opciones")
        assertTrue(conOpciones.hayCambio)
        assertFalse(conOpciones.confirmada().hayCambio)
        // Equal options and an out-of-range move both return the same instance.
        assertSame(copia, copia.conOpciones(Opciones(contestarSola = true, decirQueDuerme = false)))
        assertSame(copia, copia.mover(9, 0))
    }

    @Test
    fun soloQuienAdministraGuardaLaCopiaYUnaMalaNoPisaLaBuena() {
        val datos = JSONObject().put("agenda", agenda.json()).put("opciones", copia.opciones.json())
        val familiar = sesion("familiar")
        // A member whose papel is familiar gets true back, yet nothing is stored for it to load.
        assertTrue(CopiaAlmacen.recibir(familiar, datos))
        assertNull(CopiaAlmacen.cargar(familiar))
        var avisos = 0
        CopiaAlmacen.alCambiar = { avisos++ }
        val admin = sesion("admin")
        CopiaAlmacen.recibir(admin, datos)
        assertEquals(agenda, CopiaAlmacen.cargar(admin)!!.agenda)
        // Broken agenda and options data leave the stored copy as it was.
        CopiaAlmacen.recibir(admin, JSONObject().put("agenda", JSONObject().put("avisos", 1)).put("opciones", JSONObject().put("contestar_sola", "no")))
        assertEquals(copia.opciones, CopiaAlmacen.cargar(admin)!!.opciones)
        assertEquals(agenda, CopiaAlmacen.cargar(admin)!!.agenda)
        CopiaAlmacen.recibir(admin, JSONObject().put("otra", 1))
        assertEquals(2, avisos)
        // Corrupt stored options make cargar return null for the whole copy.
        admin.copiaOpciones = "{roto"
        assertNull(CopiaAlmacen.cargar(admin))
        CopiaAlmacen.borrar(admin)
        assertNull(admin.copiaAgenda)
    }

    @Test
    fun recogerElBuzonGuardaNombreYNumeroYDejaLoQueNoSeAplico() {
        val casa = ServidorCasa().arrancar()
        // finally stops the server even when an assertion fails.
        try {
            val cliente = OkHttpClient()
            val alta = (Api(casa.direccion, null, cliente).alta(cifras = casa.cifras) as Resultado.Ok).valor
            val api = Api(casa.direccion, alta.clave, cliente)
            val s = sesion("admin")
            val vistos = mutableListOf<JSONObject>()
            // The handler sees one item with agenda and opciones and refuses it by returning
            // false. The persona and the tablet number from the mailbox are still saved, and the
            // refused item stays in the server's mailbox.
            assertEquals(Resultado.Ok(0), RecogerBuzon.recoger(api, s) { vistos += it; false })
            assertEquals("Rosario", s.persona)
            assertEquals(casa.numero, s.numeroD40)
            assertEquals(setOf("agenda", "opciones"), vistos.single().keys().asSequence().toSet())
            assertEquals(1, casa.miembros.single().buzon.size)
            casa.mandarDatos()
            // With no handler, after mandarDatos, the count is 2 and the mailbox ends empty.
            assertEquals(Resultado.Ok(2), RecogerBuzon.recoger(api, s))
            assertTrue(casa.miembros.single().buzon.isEmpty())
            // A wrong key gets NO_AUTORIZADO with status 401.
            assertEquals(Resultado.Fallo(Motivo.NO_AUTORIZADO, 401), RecogerBuzon.recoger(Api(casa.direccion, "otra", cliente), s))
        } finally {
            casa.parar()
        }
    }
}
