package com.taltabex.familia.ui

import com.taltabex.familia.datos.Casa
import com.taltabex.familia.llamada.Notificaciones
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * El estado de la pantalla principal, sin Android: qué línea se muestra, qué botones
 * están activos y, si la tablet duerme, la pregunta que queda pendiente de un toque.
 */
class ModeloPrincipal(
    var persona: String?,
    var papel: String?,
    var numeroD40: String?,
) {
    enum class Toque { LLAMAR, VIDEOLLAMAR }

    /** Dos cosas le pasan a un toque: seguir, o quedarse escuchando una pregunta. */
    enum class Paso { SEGUIR, PREGUNTAR }

    enum class Tono { AMBAR, GRIS }

    var casa: Casa? = null
    var fallo: String? = null
    var sinRed: String? = null
    var perdidaA: Long? = null
    private var gris: String? = null
    private var pregunta: Toque? = null

    fun tocar(toque: Toque): Paso {
        // El mensaje gris no sobrevive al toque, pase lo que pase.
        fallo = null
        gris = null

        // An unknown casa counts as awake, so the tap goes straight through.
        return if (casa?.duerme == true) {
            pregunta = toque
            Paso.PREGUNTAR
        } else {
            Paso.SEGUIR
        }
    }

    /** Deja el toque a la espera de una respuesta. */
    fun duermeDeRepente(toque: Toque) {
        // Overwrites any question already pending.
        pregunta = toque
    }

    /**
     * Returns the pending tap once, or null if there is none; either way nothing stays pending.
     */
    fun responderSi(): Toque? = pregunta.also { pregunta = null }

    fun responderNo(ahora: Long, zona: ZoneId): Toque? {
        val p = pregunta ?: return null
        pregunta = null
        // Saying no leaves a gray note with the current time, yet the pending tap is still
        // returned.
        gris = Textos.llamaste(Textos.hora(ahora, zona), persona)
        return p
    }

    fun vista(ahora: Long, zona: ZoneId): Vista {
        val c = casa
        // La videollamada va contra la tablet, la llamada contra el número.
        val sinTablet = c != null && !c.tabletConectada
        val sinNumero = numeroD40.isNullOrBlank()

        // Una sola línea, la que mande. Un fallo real no se tapa con estados.
        var ambar = fallo ?: sinRed ?: c.lineaDeLaTablet(ahora)
        if (ambar == null) ambar = perdida(ahora, zona)
        if (ambar == null && sinNumero) ambar = "Todavía no tenemos el número de la tablet."

        val linea = when {
            ambar != null -> Linea(ambar, Tono.AMBAR)
            // The gray note shows only when no amber line applies, and it lasts until the next tap
            // clears it.
            gris != null -> Linea(gris!!, Tono.GRIS)
            else -> null
        }
        // Sin nombre guardado, se muestra "Ella".
        val nombre = persona?.trim().orEmpty().ifEmpty { "Ella" }
        return Vista(
            nombre = nombre,
            familiaYOpciones = papel == "admin",
            linea = linea,
            llamarActivo = !sinNumero,
            videollamarActivo = !sinTablet,
            pregunta = pregunta,
        )
    }

    private fun perdida(ahora: Long, zona: ZoneId): String? {
        // A recorded missed call is shown only while Notificaciones.vigente accepts it.
        val leida = perdidaA?.takeIf { Notificaciones.vigente(it, ahora, zona) }
        return leida?.let { Notificaciones.lineaPerdida(Textos.hora(it, zona)) }
    }

    /**
     * Desde cuándo no hay comunicación con la tablet; si la fecha no se entiende, un
     * aviso sin hora.
     */
    private fun Casa?.lineaDeLaTablet(ahora: Long): String? {
        val casa = this ?: return null
        if (casa.tabletConectada) return null
        // A missing or unparsable date still gives a line, just without a time.
        val desde = desde(casa.desde) ?: return "La tablet no está conectada ahora."
        return Textos.sinConexion(desde, ahora)
    }

    // Primero como Instant; si no entra, con desplazamiento horario. Si tampoco, null.
    private fun desde(iso: String?): Long? {
        if (iso == null) return null
        return try {
            Instant.parse(iso).toEpochMilli()
        } catch (e: Exception) {
            try {
                OffsetDateTime.parse(iso).toInstant().toEpochMilli()
            } catch (e1: Exception) {
                null
            }
        }
    }

    /** Lo que pinta la pantalla. */
    class Vista(
        val nombre: String,
        val familiaYOpciones: Boolean,
        val linea: Linea?,
        val llamarActivo: Boolean,
        val videollamarActivo: Boolean,
        val pregunta: Toque?,
    )

    class Linea(val texto: String, val tono: Tono)
}
