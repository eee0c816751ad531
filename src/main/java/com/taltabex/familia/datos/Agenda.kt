package com.taltabex.familia.datos

import org.json.JSONArray
import org.json.JSONObject

/**
 * La agenda: hasta TOPE personas, cada una con su id y su número sin repetir.
 * Las `avisos` primeras son a las que se avisa.
 * Cada cambio devuelve otra agenda con la versión siguiente.
 */
data class Agenda(val personas: List<Persona>, val avisos: Int, val version: Int) {

    init {
        require(personas.size <= TOPE) { "la agenda tiene hasta $TOPE personas" }
        // Los avisos son las primeras personas, hasta AVISOS_TOPE.
        require(avisos in 0..minOf(AVISOS_TOPE, personas.size)) {
            "los avisos van de 0 a ${minOf(AVISOS_TOPE, personas.size)}"
        }
        require(personas.map { it.id }.toSet().size == personas.size) { "dos personas con el mismo id" }
        // Every pair is compared with Telefonos.mismo, at most 435 pairs with TOPE 30.
        val numeroRepetido = personas.indices.any { i ->
            (i + 1 until personas.size).any { j -> Telefonos.mismo(personas[i].telefono, personas[j].telefono) }
        }
        require(!numeroRepetido) { "dos personas con el mismo número" }
    }

    /**
     * Clamping avisos keeps a shorter list from failing the checks in init.
     */
    private fun conVersion(personas: List<Persona>, avisos: Int) =
        Agenda(personas, avisos.coerceIn(0, minOf(AVISOS_TOPE, personas.size)), version + 1)

    /**
     * Mueve una fila de `desde` a `hasta`. Las filas son las personas y, en medio, la marca
     * del final de los avisos; los avisos acaban donde quede la marca, hasta AVISOS_TOPE.
     */
    fun mover(desde: Int, hasta: Int): Agenda {
        // La marca de los avisos es un marcador dentro de la fila, y se mueve con ella.
        val fila = personas.toMutableList<Any>()
        // Rows count the mark too. Example: A,B,C with avisos 2 give [A,B,RAYA,C]; mover(3,0)
        // gives [C,A,B,RAYA], so the persons become C,A,B with avisos 3.
        fila.add(avisos, RAYA)
        // An out-of-range desde changes nothing, while hasta is clamped to the first or last row.
        if (desde !in fila.indices) return this
        val destino = hasta.coerceIn(0, fila.size - 1)
        if (destino == desde) return this
        fila.add(destino, fila.removeAt(desde))
        val nuevas = fila.filterIsInstance<Persona>()
        // Moving the mark past the fifth person still leaves AVISOS_TOPE avisos.
        val corte = fila.indexOf(RAYA).coerceAtMost(AVISOS_TOPE)
        // Returning the same instance matters: CopiaAgenda compares with === to decide whether
        // there is anything to send.
        if (nuevas == personas && corte == avisos) return this
        return conVersion(nuevas, corte)
    }

    /** Añade a la persona al final, fuera de los avisos, si cabe y no repite id ni número. */
    fun anadir(p: Persona): Agenda {
        // An invalid number leaves the agenda as it is. The number is stored in its normal form.
        val tel = Telefonos.normal(p.telefono) ?: return this
        // A full agenda or a repeated id or number also returns the same agenda, with no error.
        if (personas.size >= TOPE || personas.any { it.id == p.id || Telefonos.mismo(it.telefono, tel) }) return this
        return conVersion(personas + p.copy(telefono = tel), avisos)
    }

    /** Cambia los datos de una persona sin moverla ni tocar los avisos. */
    fun cambiar(p: Persona): Agenda {
        val tel = Telefonos.normal(p.telefono) ?: return this
        if (personas.none { it.id == p.id }) return this
        if (personas.any { it.id != p.id && Telefonos.mismo(it.telefono, tel) }) return this
        return conVersion(personas.map { if (it.id == p.id) p.copy(telefono = tel) else it }, avisos)
    }

    /** Quita a una persona. Si estaba entre los avisos, los avisos bajan uno. */
    fun quitar(id: String): Agenda {
        val i = personas.indexOfFirst { it.id == id }
        if (i < 0) return this
        val nuevas = personas.filterIndexed { k, _ -> k != i }
        // Only a removal inside the avisos lowers them. Later persons keep the same count.
        return conVersion(nuevas, if (i < avisos) avisos - 1 else avisos)
    }

    fun porMiembro(m: Int): Persona? = personas.firstOrNull { it.miembro == m }

    /** Las personas a las que se avisa, en orden: las `avisos` primeras. */
    fun losDeAvisos(): List<Persona> = personas.take(avisos)

    fun json(): JSONObject {
        val jp = JSONArray()
        for (p in personas) {
            jp.put(JSONObject().put("id", p.id).put("nombre", p.nombre)
                .put("parentesco", p.parentesco).put("telefono", p.telefono).apply {
                    if (p.miembro != null) put("miembro", p.miembro)
                })
        }
        return JSONObject().put("personas", jp).put("avisos", avisos).put("version", version)
    }

    companion object {
        const val TOPE = 30
        const val AVISOS_TOPE = 5
        // La marca del final de los avisos al mover; solo vive dentro de `mover`.
        private val RAYA = Any()

        /**
         * Missing fields or wrong types throw IllegalArgumentException, and so do the checks in
         * init.
         */
        fun de(o: JSONObject): Agenda {
            val ja = o.optJSONArray("personas") ?: throw IllegalArgumentException("faltan las personas")
            val ps = (0 until ja.length()).map { i ->
                val p = ja.optJSONObject(i) ?: throw IllegalArgumentException("una persona no es un objeto")
                fun texto(k: String) = p.opt(k) as? String ?: throw IllegalArgumentException("a la persona le falta $k")
                val id = texto("id").also { require(it.isNotBlank()) { "una persona sin id" } }
                val tel = Telefonos.normal(texto("telefono")) ?: throw IllegalArgumentException("una persona sin teléfono")
                val miembro = if (p.has("miembro") && !p.isNull("miembro"))
                    // Only an Int is accepted. An absent or null miembro gives null.
                    p.opt("miembro") as? Int ?: throw IllegalArgumentException("el miembro es un entero") else null
                Persona(id, texto("nombre"), texto("parentesco"), tel, miembro)
            }
            val avisos = o.opt("avisos") as? Int ?: throw IllegalArgumentException("faltan los avisos")
            val version = o.opt("version") as? Int ?: throw IllegalArgumentException("falta la versión")
            return Agenda(ps, avisos, version)
        }
    }
}
