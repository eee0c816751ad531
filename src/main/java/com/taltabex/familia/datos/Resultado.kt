package com.taltabex.familia.datos

/**
 * Lo que devuelve una operación: o trae datos, o falla con un motivo y,
 * si lo hay, un código.
 */
sealed class Resultado<out T> {
    data class Ok<T>(val valor: T) : Resultado<T>()
    /**
     * codigo is 0 when the failure carries no code.
     */
    data class Fallo(val motivo: Motivo, val codigo: Int = 0) : Resultado<Nothing>()
}
