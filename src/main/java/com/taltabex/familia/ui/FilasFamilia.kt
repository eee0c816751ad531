package com.taltabex.familia.ui

import com.taltabex.familia.datos.Agenda

// Convierte la agenda en filas para mostrar, con la raya en su sitio.
object FilasFamilia {

    /**
     * For personas [p0, p1, p2] and avisos 2 this gives De(p0,1), De(p1,2), Raya, De(p2,0); avisos
     * 3 puts Raya last. With avisos outside 0..size no raya appears.
     */
    fun de(a: Agenda): List<FilaFamilia> {
        // Capacidad pensada: contactos más una raya como mucho.
        val filas = ArrayList<FilaFamilia>(a.personas.size + 1)
        a.personas.forEachIndexed { i, p ->
            // la raya va justo antes de la primera persona que ya no está entre los avisos
            if (i == a.avisos) filas.add(FilaFamilia.Raya)
            filas.add(FilaFamilia.De(p, puesto = if (i < a.avisos) i + 1 else 0))
        }
        // si todos están entre los avisos, la raya va al final
        if (a.avisos == a.personas.size) filas.add(FilaFamilia.Raya)
        return filas
    }

    // Mueve a quien se suelta de la posición inicio a la posición fin.
    fun alSoltar(a: Agenda, inicio: Int, fin: Int): Agenda =
        // Sin posición válida o sin movimiento, la agenda queda igual.
        if (inicio < 0 || inicio == fin) a else a.mover(inicio, fin)
}
