/*
 * Checks Enlace.de, which turns an invitation link into its token and optional names.
 */
package com.taltabex.familia.datos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EnlaceTest {

    @Test
    fun leeElTokenYLosNombresDeUnaInvitacion() {
        // The case of scheme and host and the outer spaces do not matter, and the query is
        // dropped. Fragment values are percent- and plus-decoded, and the last a wins.
        val i = Enlace.de(" HTTPS://Casa.Hogar.Example/i/K7_q-2?x=1#p=Ana%20Mar%C3%ADa&a=Luis+P&a=Pepe ")!!
        assertEquals("K7_q-2", i.token)
        assertEquals("Ana María", i.persona)
        assertEquals("Pepe", i.invita)
        // A bad escape, a blank value and malformed pairs leave the names null, but the link still
        // counts.
        Enlace.de("https://casa.hogar.example/i/K7#p=%ZZ&a=%20&=x&y")!!.let {
            assertNull(it.persona)
            assertNull(it.invita)
        }
    }

    @Test
    fun rechazaLoQueNoEsUnaInvitacionDeLaCasa() {
        // Refused: another host, http, a trailing slash, an empty token, a dot in the token, and
        // null.
        assertNull(Enlace.de("https://otra.example/i/K7"))
        assertNull(Enlace.de("http://casa.hogar.example/i/K7"))
        assertNull(Enlace.de("https://casa.hogar.example/i/K7/"))
        assertNull(Enlace.de("https://casa.hogar.example/i/"))
        assertNull(Enlace.de("https://casa.hogar.example/i/K.7"))
        assertNull(Enlace.de(null))
    }
}
