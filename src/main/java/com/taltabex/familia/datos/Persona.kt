package com.taltabex.familia.datos

import java.security.SecureRandom

/**
 * Una persona de la agenda de la tablet. `id` se genera con [nuevoId] al añadir
 * la persona.
 */
data class Persona(
    val id: String,
    val nombre: String,
    val parentesco: String,
    val telefono: String,
    val miembro: Int? = null,
) {
    companion object {
        private const val ALFABETO = "abcdefghijkmnpqrstuvwxyz23456789"
        private val azar = SecureRandom()

        fun nuevoId(): String = buildString {
            // There is no l, o, 0 or 1; 8 picks from 32 symbols give 2^40 possible ids.
            repeat(8) { append(ALFABETO[azar.nextInt(ALFABETO.length)]) }
        }
    }
}
