/*
 * Vinculo pairs a local view and a remote participant's view through two callbacks. The test
 * records every callback as a string and checks their order: the old binding is always released
 * before the new one is made.
 */
package com.taltabex.familia.llamada

import org.junit.Assert.assertEquals
import org.junit.Test

class VinculoTest {
    private val hecho = mutableListOf<String>()
    /**
     * The first callback gets the local view, or null to release it. The second gets the remote
     * view, or null, together with the remote uid.
     */
    private val vinculo = Vinculo<String>({ hecho += "local $it" }, { vista, uid -> hecho += "remoto $vista $uid" })

    private fun paso(accion: () -> Unit): List<String> {
        hecho.clear()
        accion()
        return hecho.toList()
    }

    @Test
    fun sueltaLoEnlazadoAntesDeEnlazarLoNuevo() {
        // With no views yet, a remote join only stores uid 5. `ponerVistas` then binds both views,
        // using that stored 5.
        assertEquals(emptyList<String>(), paso { vinculo.otroEntro(5) })
        assertEquals(listOf("local propia", "remoto otra 5"), paso { vinculo.ponerVistas("propia", "otra") })
        // A new remote uid releases the remote binding for 5 first, then binds the local view
        // again and the remote view for 6.
        assertEquals(listOf("remoto null 5", "local propia", "remoto otra 6"), paso { vinculo.otroEntro(6) })
        assertEquals(listOf("remoto null 6"), paso { vinculo.otroSalio() })
        // Once the remote has left, new views only swap the local binding. The remote one waits
        // for the next join.
        assertEquals(listOf("local null", "local propia2"), paso { vinculo.ponerVistas("propia2", "otra2") })
        vinculo.otroEntro(7)
        assertEquals(listOf("local null", "remoto null 7"), paso { vinculo.quitarVistas() })
        assertEquals(emptyList<String>(), paso { vinculo.otroSalio() })
    }
}
