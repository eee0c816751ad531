/*
 * Pins down Agenda's editing rules and its JSON reader. An accepted edit returns an Agenda with
 * the change. A refused edit returns the very same instance, which is why refusals are checked
 * with assertSame. The avisos count behaves like a mark row among the people, so moves can shift
 * it. p builds a Persona whose name is its id in upper case.
 */
package com.taltabex.familia.datos

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class AgendaTest {

    private fun p(id: String, tel: String, miembro: Int? = null) = Persona(id, id.uppercase(), "", tel, miembro)

    /**
     * With avisos 2 the rows are a, b, mark, c, so the mark sits at row 2; the version starts at
     * 7.
     */
    private val abc = Agenda(listOf(p("a", "+34600000001"), p("b", "+34600000002"), p("c", "+34600000003")), 2, 7)

    private fun Agenda.ids() = personas.joinToString("") { it.id }

    @Test
    fun moverLlevaLaMarcaDeLosAvisosComoUnaFilaMas() {
        // Rows: a, b, mark, c.
        abc.mover(3, 0).let { assertEquals("cab" to 3, it.ids() to it.avisos); assertEquals(8, it.version) }
        // Moving the mark itself to row 0 leaves nobody above it, so avisos drops to 0.
        abc.mover(2, 0).let { assertEquals("abc" to 0, it.ids() to it.avisos) }
        abc.mover(0, 1).let { assertEquals("bac" to 2, it.ids() to it.avisos) }
        // hasta is clamped to the last row; an out-of-range desde or no movement changes nothing.
        abc.mover(0, 99).let { assertEquals("bca" to 1, it.ids() to it.avisos) }
        // There are only rows 0 to 3, so row 4 is out of range.
        assertSame(abc, abc.mover(4, 0))
        assertSame(abc, abc.mover(-1, 0))
        assertSame(abc, abc.mover(1, 1))
    }

    @Test
    fun losAvisosNoPasanDeCincoAunqueLaMarcaBaje() {
        val siete = Agenda((1..7).map { p("p$it", "+3460000000$it") }, 0, 1)
        // With the mark at row 0, moving it to the end would put seven people above it, but avisos
        // stops at 5.
        assertEquals(5, siete.mover(0, 7).avisos)
    }

    @Test
    fun anadirCambiarYQuitarRechazanSinErrorLoQueNoCabe() {
        val d = p("d", "600 000 004")
        // A local number is normalised before it is stored, and an added person goes last, below
        // the mark, so avisos stays 2.
        assertEquals("+34600000004", abc.anadir(d).personas.last().telefono)
        assertEquals(2, abc.anadir(d).avisos)
        assertSame(abc, abc.anadir(p("d", "-1")))
        assertSame(abc, abc.anadir(p("a", "+34600000009")))
        // "0034 600000001" normalises to a's number, so it counts as a duplicate phone.
        assertSame(abc, abc.anadir(p("d", "0034 600000001")))
        // Thirty people with distinct numbers fill the agenda, and one more is refused.
        val llena = Agenda((1..30).map { p("p$it", "+346000000%02d".format(it)) }, 0, 1)
        assertSame(llena, llena.anadir(d))

        assertEquals("+34600000009", abc.cambiar(p("b", "600000009")).personas[1].telefono)
        assertSame(abc, abc.cambiar(p("x", "+34600000009")))
        assertSame(abc, abc.cambiar(p("b", "+34600000001")))
        assertSame(abc, abc.cambiar(p("b", "")))

        // Removing a, who is above the mark, lowers avisos; removing c, who is below it, does not.
        assertEquals(1, abc.quitar("a").avisos)
        assertEquals(2, abc.quitar("c").avisos)
        assertSame(abc, abc.quitar("x"))
    }

    @Test
    fun deRechazaLoQueNoEsUnaAgenda() {
        val bien = abc.json()
        assertEquals(abc, Agenda.de(JSONObject(bien.toString())))
        // Each case damages one field of a valid JSON copy, and Agenda.de must throw
        // IllegalArgumentException for it.
        fun roto(cambio: JSONObject.() -> Unit) =
            assertThrows(IllegalArgumentException::class.java) { Agenda.de(JSONObject(bien.toString()).apply(cambio)) }
        roto { remove("personas") }
        roto { put("personas", JSONArray().put("a")) }
        roto { getJSONArray("personas").getJSONObject(0).remove("nombre") }
        roto { getJSONArray("personas").getJSONObject(0).put("id", " ") }
        roto { getJSONArray("personas").getJSONObject(0).put("telefono", "-2") }
        roto { getJSONArray("personas").getJSONObject(0).put("miembro", "3") }
        roto { remove("version") }
        roto { put("avisos", "2") }
        // There are only three people, so avisos 4 is out of range.
        roto { put("avisos", 4) }
        roto { getJSONArray("personas").getJSONObject(1).put("id", "a") }
        roto { getJSONArray("personas").getJSONObject(1).put("telefono", "0034600000001") }
        // A numeric miembro is accepted and can be found with porMiembro.
        assertEquals(3, Agenda.de(JSONObject(bien.toString()).apply {
            getJSONArray("personas").getJSONObject(0).put("miembro", 3)
        }).porMiembro(3)!!.miembro)
    }
}
