package com.taltabex.familia.datos

/**
 * El alta de una casa: la clave con la que hablará a partir de ahora, su miembro,
 * su nombre y su papel.
 */
class Alta(
    val clave: String,
    val miembro: Long,
    val nombre: String,
    val papel: String
) {
    /**
     * The clave is left out so that printing or logging an Alta does not show it.
     */
    override fun toString() = "Alta(miembro=$miembro, papel=$papel)" // sin la clave
}
