package com.taltabex.familia.datos

import org.json.JSONObject

object RecogerBuzon {

    /**
     * Recoge el buzón y devuelve cuántos elementos ha marcado como recogidos. Los
     * campos "persona" y "numero" se guardan en la sesión; `otros` se lleva el resto
     * de cada aviso, y si lo rechaza, el elemento se queda sin marcar.
     */
    fun recoger(api: Api, sesion: Sesion, otros: (JSONObject) -> Boolean = { true }): Resultado<Int> {
        val lista = when (val r = api.buzon()) {
            is Resultado.Ok -> r.valor
            is Resultado.Fallo -> return r
        }
        var aplicados = 0
        for (e in lista) {
            val persona = e.datos.optString("persona").trim()
            if (persona.isNotEmpty()) sesion.persona = persona
            val numero = e.datos.optString("numero").trim()
            if (numero.isNotEmpty()) sesion.numeroD40 = numero
            // This parses a fresh copy, so removing keys leaves e.datos intact.
            val resto = JSONObject(e.datos.toString()).apply {
                remove("persona")
                remove("numero")
            }
            // An item carrying only persona and numero counts as applied without calling otros.
            val aplicado = if (resto.length() == 0) true else otros(resto)
            // If recogido fails, the item is not counted, though persona and numero were already
            // saved.
            if (aplicado && api.recogido(e.id) is Resultado.Ok) aplicados++
        }
        return Resultado.Ok(aplicados)
    }
}
