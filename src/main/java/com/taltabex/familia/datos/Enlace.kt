package com.taltabex.familia.datos

import java.net.URLDecoder

/** El formato de los enlaces de invitación de la casa. */
object Enlace {

    const val DIRECCION = "https://casa.hogar.example"

    /** Tokens como los que crea la casa: letras, cifras, guiones y guiones bajos. */
    private val TOKEN = Regex("[A-Za-z0-9_-]{1,100}")
    private val ENLACE = Regex(
        """^https://casa\.hogar\.example/i/([^?#]*)(?:\?[^#]*)?(?:#(.*))?$""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * El enlace si lo que se leyó es una invitación de esta casa; null si no.
     */
    fun de(uri: String?): Invitacion? {
        val raw = uri?.trim() ?: return null
        val partes = ENLACE.matchEntire(raw) ?: return null
        val token = partes.groupValues[1]
        // The path must be a bare token; an extra segment or trailing slash fails here.
        if (!TOKEN.matches(token)) return null
        // Detrás del # van los nombres de la persona y de quien invita.
        val datos = partes.groups[2]?.value.orEmpty().split('&').mapNotNull {
            val i = it.indexOf('=')
            // Pairs without '=' or with an empty key are dropped; on a repeated key, toMap keeps
            // the last value.
            if (i <= 0) null else it.substring(0, i) to it.substring(i + 1)
        }.toMap()
        return Invitacion(
            token = token,
            persona = nombre(datos["p"]),
            invita = nombre(datos["a"]),
        )
    }

    /** Decodifica un nombre del enlace; null si falta, está mal codificado o queda vacío. */
    private fun nombre(crudo: String?): String? {
        val bruto = crudo ?: return null
        val limpio = try {
            // '+' decodes to a space; a malformed '%' escape throws and makes the name null.
            URLDecoder.decode(bruto, "UTF-8")
        } catch (_: IllegalArgumentException) {
            return null
        }.trim()
        return limpio.ifEmpty { null }
    }
}
