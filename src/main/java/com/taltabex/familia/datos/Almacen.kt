package com.taltabex.familia.datos

/** Guarda textos por clave; escribir null borra la clave. */
interface Almacen {
    /**
     * A key written with null reads back as null, like one never written.
     */
    fun leer(clave: String): String?
    fun escribir(clave: String, valor: String?)
}
