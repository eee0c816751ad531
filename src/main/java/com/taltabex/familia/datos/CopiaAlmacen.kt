package com.taltabex.familia.datos

import org.json.JSONObject

/**
 * La copia local de la agenda y las opciones, guardada en este móvil para leerlas
 * aunque no haya red. Vive en la sesión.
 */
object CopiaAlmacen {

    /** Cerrojo para leer y escribir la copia desde varios hilos. */
    private val LOCK = Any()

    /** Se avisa cuando llega una copia nueva. */
    @Volatile var alCambiar: (() -> Unit)? = null

    /** La copia local completa, o null si nunca se ha recibido una. */
    fun cargar(sesion: Sesion): CopiaAgenda? = synchronized(LOCK) { try {
        // Both parts must exist; if either is missing or Opciones.de rejects it, the whole copy
        // counts as absent.
        val agenda = Agenda.de(JSONObject(sesion.copiaAgenda ?: return null))
        val opciones = Opciones.de(JSONObject(sesion.copiaOpciones ?: return null))
            ?: return null
        CopiaAgenda(agenda, opciones)
    } catch (_: Exception) {
        // Copia dañada: se finge que no hay copia, para no romper la app.
        null
    } }

    /**
     * Both fields are written under the lock so cargar never pairs an agenda from one copy with
     * options from another.
     */
    fun guardar(sesion: Sesion, copia: CopiaAgenda) = synchronized(LOCK) {
        sesion.copiaAgenda = copia.agenda.json().toString()
        sesion.copiaOpciones = copia.opciones.json().toString()
    }

    /** Al salir de casa: ya no hay nada que leer. */
    fun borrar(sesion: Sesion) = synchronized(LOCK) {
        sesion.copiaAgenda = null
        sesion.copiaOpciones = null
    }

    /**
     * Guarda una copia que ha llegado. Devuelve siempre true.
     *
     * Solo se guarda si esta sesión es de administrador y los datos traen agenda u
     * opciones; si no, se ignoran.
     */
    fun recibir(sesion: Sesion, datos: JSONObject): Boolean {
        val agenda = datos.optJSONObject("agenda")
        val opciones = datos.optJSONObject("opciones")
        // Ignored data still returns true, so callers see it as handled.
        if (agenda == null && opciones == null) return true
        if (sesion.papel != "admin") return true
        synchronized(LOCK) {
            // Cada parte se escribe aparte, de forma independiente.
            if (agenda != null) try {
                sesion.copiaAgenda = Agenda.de(agenda).json().toString()
            } catch (_: IllegalArgumentException) {
                // Agenda no válida: se deja la copia que había.
            }
            // Invalid options make Opciones.de return null and leave the previous options
            // untouched.
            if (opciones != null) Opciones.de(opciones)?.let {
                sesion.copiaOpciones = it.json().toString()
            }
        }
        // This runs outside the lock, and also when both parts were rejected.
        alCambiar?.invoke()
        return true
    }
}
