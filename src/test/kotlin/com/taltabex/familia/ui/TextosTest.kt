/*
 * Unit tests for the text helpers in Textos: offline durations, the call timer, gender taken from
 * kinship words, and the invitation message with its link.
 */
package com.taltabex.familia.ui

import com.taltabex.familia.datos.Enlace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TextosTest {
    private val minuto = 60_000L
    private val hora = 60 * minuto

    @Test
    fun sinConexionCuentaEnMinutosHorasYDias() {
        // Under three minutes, or a start later than now, gives null. Longer times are rounded
        // down to whole units: 119 minutes is 1 hour, and 47 hours is 1 day.
        assertNull(Textos.sinConexion(0, 3 * minuto - 1))
        assertNull(Textos.sinConexion(5 * minuto, 0))
        assertEquals("La tablet lleva 3 minutos sin conexión.", Textos.sinConexion(0, 3 * minuto))
        assertEquals("La tablet lleva 1 hora sin conexión.", Textos.sinConexion(0, 119 * minuto))
        assertEquals("La tablet lleva 23 horas sin conexión.", Textos.sinConexion(0, 24 * hora - 1))
        assertEquals("La tablet lleva 1 día sin conexión.", Textos.sinConexion(0, 47 * hora))
        assertEquals("La tablet lleva 2 días sin conexión.", Textos.sinConexion(0, 48 * hora))
    }

    @Test
    fun tiempoConHorasSoloSiLasHay() {
        // 252,999 ms rounds down to 252 s, which is 4:12. 3,725,000 ms is 1 h 2 min 5 s, so hours
        // appear only from one hour on. A negative time shows 0:00.
        assertEquals("4:12", Textos.tiempo(252_999))
        assertEquals("1:02:05", Textos.tiempo(3_725_000))
        assertEquals("0:00", Textos.tiempo(-5_000))
    }

    @Test
    fun elGeneroSaleDelParentescoSinTildesNiMayusculas() {
        // The word is trimmed and the trailing dot, capitals and accents are dropped, so " Tía."
        // counts as female. A phrase of two words such as "hija mayor" gives NEUTRO.
        assertEquals(Textos.Genero.MUJER, Textos.genero(" Tía."))
        assertEquals(Textos.Genero.MUJER, Textos.genero("CUÑADA"))
        assertEquals(Textos.Genero.HOMBRE, Textos.genero("yerno"))
        assertEquals(Textos.Genero.NEUTRO, Textos.genero("hija mayor"))
        assertEquals(Textos.Genero.NEUTRO, Textos.genero(null))
        assertEquals("La administradora", Textos.tituloAdmin("Hija"))
    }

    @Test
    fun laInvitacionLlevaLosNombresEnElFragmentoQueLeeElEnlace() {
        // Both names are trimmed and percent-encoded as UTF-8 into the link's fragment as `p`
        // (person) and `a` (inviter). This replaces any fragment already on the link, and "+"
        // becomes %2B, so `Enlace.de` reads both names back.
        val texto = Textos.invitacion("Luis+Ana", " Ana María ", "https://casa.hogar.example/i/K7#viejo")
        assertEquals(
            "Luis+Ana te invita a la casa de Ana María, para llamarla y videollamarla desde tu móvil. " +
                "Toca aquí para instalar la app: https://casa.hogar.example/i/K7#p=Ana%20Mar%C3%ADa&a=Luis%2BAna",
            texto,
        )
        val leida = Enlace.de(texto.substringAfter("app: "))!!
        assertEquals("Ana María" to "Luis+Ana", leida.persona to leida.invita)
        // A blank person and a null inviter give the generic text, and the link is left without a
        // fragment.
        assertEquals(
            "Te invitan a la casa de la tablet, para llamarla y videollamarla desde tu móvil. " +
                "Toca aquí para instalar la app: https://casa.hogar.example/i/K7",
            Textos.invitacion(" ", null, "https://casa.hogar.example/i/K7"),
        )
    }
}
