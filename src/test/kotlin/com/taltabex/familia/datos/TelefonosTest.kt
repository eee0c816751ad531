/*
 * Checks Telefonos. normal gives E.164: it adds +34 to "612 345 678", turns a leading 00 into +,
 * and leaves "512345678" as it is. It returns null for anything that is not a number.
 */
package com.taltabex.familia.datos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TelefonosTest {

    @Test
    fun normalDejaElNumeroEnE164CuandoPuede() {
        assertEquals("+34612345678", Telefonos.normal("612 345 678"))
        assertEquals("+34612345678", Telefonos.normal("0034 612-345-678"))
        assertEquals("+441234567890", Telefonos.normal(" +44 1234 567890 "))
        assertEquals("512345678", Telefonos.normal("512345678"))
        assertNull(Telefonos.normal("-1"))
        assertNull(Telefonos.normal("00"))
        assertNull(Telefonos.normal("tel"))
        assertNull(Telefonos.normal(null))
    }

    @Test
    fun mismoValidoYParaVer() {
        assertTrue(Telefonos.mismo("+34612345678", "612345678"))
        // mismo compares numbers after normalising them, and two invalid numbers never match.
        assertFalse(Telefonos.mismo("-1", "-1"))
        assertFalse(Telefonos.mismo("612345678", "612345679"))
        assertTrue(Telefonos.valido("612345678"))
        // Eight digits are not enough for valido.
        assertFalse(Telefonos.valido("61234567"))
        assertEquals("+34 612 345 678", Telefonos.paraVer("+34612345678"))
        // paraVer groups only a +34 number without spaces; a spaced number and a foreign one stay
        // as given.
        assertEquals("+34 612345678", Telefonos.paraVer("+34 612345678"))
        assertEquals("+441234567890", Telefonos.paraVer("+441234567890"))
    }
}
