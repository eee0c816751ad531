package com.taltabex.familia.datos

import org.json.JSONObject

/**
 * Una llamada pendiente: su id y los datos de Agora tal cual los mandó el servidor;
 * o la tablet dormida.
 */
sealed class Llamada {
    class Suena(val id: Long, val agora: JSONObject) : Llamada() {
        /**
         * The Agora data stays out of the text form; only the id shows.
         */
        override fun toString(): String = "Suena(id=$id)"
    }
    object Duerme : Llamada()
}
