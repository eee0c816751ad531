package com.taltabex.familia.llamada

/**
 * Une las vistas de una videollamada con el motor: la propia se enlaza como
 * vídeo local y la del otro como vídeo remoto, en cuanto se conoce su uid.
 * Al cambiar las vistas o al salir el otro, suelta lo que estaba enlazado.
 */
class Vinculo<V : Any>(
    private val enlazarLocal: (V?) -> Unit,
    private val enlazarRemoto: (V?, Int) -> Unit,
) {

    private var propia: V? = null

    /**
     * La vista del otro. Se pone y se quita con las vistas, no con la
     * llamada.
     */
    private var otra: V? = null

    private var uid: Int? = null

    fun ponerVistas(nuevaPropia: V, nuevaOtra: V) {
        // The old views are unbound first so the engine stops drawing into them.
        soltar()
        propia = nuevaPropia
        otra = nuevaOtra
        enlazar()
    }

    fun quitarVistas() {
        soltar()
        propia = null
        otra = null
    }

    fun otroEntro(uidOtro: Int) {
        val viejo = uid
        // A different peer replaced the old one: free its remote view before binding the new uid.
        if (viejo != null && viejo != uidOtro && otra != null) {
            enlazarRemoto(null, viejo)
        }
        uid = uidOtro
        enlazar()
    }

    fun otroSalio() {
        soltarRemoto()
        // Cleared after soltarRemoto, which needs the uid to unbind.
        uid = null
    }

    /**
     * Enlaza todo lo que se pueda, cada cosa en su sitio: la vista propia si
     * la hay, y la del otro si además se conoce su uid.
     */
    fun enlazar() {
        propia?.let(enlazarLocal)
        val u = uid
        val o = otra
        if (u != null && o != null) enlazarRemoto(o, u)
    }

    private fun soltar() {
        // Only unbinds what could have been bound.
        if (propia != null) enlazarLocal(null)
        soltarRemoto()
    }

    private fun soltarRemoto() {
        val u = uid
        if (u != null && otra != null) enlazarRemoto(null, u)
    }
}
