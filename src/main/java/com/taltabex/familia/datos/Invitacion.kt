package com.taltabex.familia.datos

/** La configuración que se lee de un enlace de invitación escaneado. */
data class Invitacion(
    val token: String,
    val persona: String?,
    val invita: String?,
) {
    // El token no se muestra.
    override fun toString(): String = "Invitacion(persona=$persona, invita=$invita)"
}
