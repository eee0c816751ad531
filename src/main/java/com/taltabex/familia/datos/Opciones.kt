/*
 * Holds the two house options and turns them into and out of JSON under the keys contestar_sola
 * and decir_que_duerme.
 */
package com.taltabex.familia.datos

import org.json.JSONObject

/** Las opciones de la casa. */
data class Opciones(val contestarSola: Boolean, val decirQueDuerme: Boolean) {
    fun json() = JSONObject()
        .put("contestar_sola", contestarSola)
        .put("decir_que_duerme", decirQueDuerme)
    companion object {
        fun de(o: JSONObject): Opciones? {
            // A missing or non-boolean value, such as the string "true", makes the whole parse
            // return null instead of using a default.
            val c = o.opt("contestar_sola") as? Boolean ?: return null
            val d = o.opt("decir_que_duerme") as? Boolean ?: return null
            return Opciones(c, d)
        }
    }
}
