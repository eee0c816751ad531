package com.taltabex.familia.llamada

import kotlin.math.max

/**
 * Phases move LIBRE to SONANDO (abrir), then EN_CURSO (otroEntro), then back to LIBRE through
 * terminar or colgar.
 */
class Linea {

    enum class Fase { LIBRE, SONANDO, EN_CURSO }

    enum class Fin { RECHAZADA, SIN_RESPUESTA, COLGADA, FALLO }

    @Volatile
    var fase = Fase.LIBRE
        private set

    @Volatile
    var id: Long? = null
        private set

    @Volatile
    var permiso: PermisoAgora? = null
        private set

    /** Se avisa al terminar la llamada. Se llama dentro del candado: tiene
     *  que ser barato. */
    @Volatile
    var oyente: ((Fin) -> Unit)? = null

    /** Se llama cuando la línea queda libre, con el id de la llamada y el
     *  motivo (nulo si se colgó desde aquí). */
    @Volatile
    var alLiberar: ((Long, Fin?) -> Unit)? = null

    fun abrir(id: Long, permiso: PermisoAgora, ahora: Long): Boolean = synchronized(this) {
        // An open line is never overwritten; the caller must wait for it to be freed.
        if (fase != Fase.LIBRE) return false
        this.id = id
        this.permiso = permiso
        fase = Fase.SONANDO
        abierta = ahora
        terminada = null
        return true
    }

    fun otroEntro(ahora: Long): Unit = synchronized(this) {
        if (fase != Fase.SONANDO) return
        fase = Fase.EN_CURSO
        contestada = ahora
    }

    /** Cuánto lleva hablándose ya, para pintarlo en la pantalla. */
    fun duracion(ahora: Long): Long = synchronized(this) {
        // max keeps the result from going negative if the clock moves back.
        if (fase != Fase.EN_CURSO) 0L else max(0L, ahora - contestada)
    }

    /**
     * Aplica un evento del servidor a la llamada en marcha; con [id] nula vale
     * para cualquiera. Devuelve el motivo si la llamada terminó.
     */
    fun alServidor(evento: String, id: Long? = null): Fin? = synchronized(this) {
        if (fase == Fase.LIBRE) return null
        // Events for a different call are ignored.
        if (id != null && id != this.id) return null

        val fin = when (evento) {
            // Perdida y rechazada sólo cuentan mientras suena.
            "perdida" -> if (fase == Fase.SONANDO) Fin.SIN_RESPUESTA else null
            "rechazada" -> if (fase == Fase.SONANDO) Fin.RECHAZADA else null
            "colgada" -> Fin.COLGADA
            else -> null
        }
        if (fin != null) terminar(fin)
        fin
    }

    fun vence(ahora: Long): Fin? = synchronized(this) {
        if (fase != Fase.SONANDO) null
        else if (ahora - abierta < SONANDO_MS) null
        else {
            terminar(Fin.SIN_RESPUESTA)
            Fin.SIN_RESPUESTA
        }
    }

    fun fallo(): Fin? = synchronized(this) {
        if (fase == Fase.LIBRE) null
        else {
            terminar(Fin.FALLO)
            Fin.FALLO
        }
    }

    fun colgar(): Long? = synchronized(this) {
        // A local hang-up sets no reason, so tomarFin does not report it, and alLiberar gets null.
        val entregar = id ?: return@synchronized null
        limpiar(null)
        entregar
    }

    fun tomarFin(): Fin? = synchronized(this) {
        // The reason is handed out once; the next call returns null.
        val fin = terminada
        terminada = null
        fin
    }

    private fun terminar(fin: Fin) {
        limpiar(fin)
        // alLiberar has already run, and oyente runs next, both inside the lock.
        terminada = fin
        oyente?.invoke(fin)
    }

    private fun limpiar(fin: Fin?) {
        // El id se guarda antes de borrarlo para entregárselo a [alLiberar].
        val liberado = id
        fase = Fase.LIBRE
        id = null
        permiso = null
        if (liberado != null) alLiberar?.invoke(liberado, fin)
    }

    private var abierta = 0L
    private var contestada = 0L
    private var terminada: Fin? = null

    companion object {
        /** Un entrante que nadie toma no puede tener la línea cerrada para
         *  siempre: pasado esto [vence] lo da por perdido y libera la línea. */
        const val SONANDO_MS = 60L * 1000

        /** La única línea, compartida por toda la app. */
        val unica = Linea()
    }
}
