package com.taltabex.familia.ui

import com.taltabex.familia.datos.Persona

// Una fila de la lista de familia: una tarjeta o la "raya" que parte la lista en dos.
sealed interface FilaFamilia {
    // puesto es el 1, 2, 3 que toca por arriba de la raya, o 0 si está debajo.
    data class De(val persona: Persona, val puesto: Int) : FilaFamilia

    /**
     * Carries no data, so one shared instance serves every list.
     */
    object Raya : FilaFamilia
}
