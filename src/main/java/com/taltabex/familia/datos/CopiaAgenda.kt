package com.taltabex.familia.datos

import org.json.JSONObject

/**
 * La agenda y las opciones que se van retocando, con lo pendiente de mandar al D40.
 *
 * Un cambio de agenda lleva la agenda entera y la versión de la que sale (`base`).
 * Un cambio de opciones lleva solo las opciones.
 *
 * Inmutable: cada retoque devuelve otra copia, o la misma cuando no ha cambiado nada.
 */
class CopiaAgenda(
    val agenda: Agenda,
    val opciones: Opciones,
    /** Lo pendiente de mandar al D40, o null si ya no queda nada. */
    private val saliente: JSONObject? = null
) {
    /**
     * False once confirmada has run, until the next retoque changes something.
     */
    val hayCambio: Boolean get() = saliente != null

    /**
     * Identity, not equality: a new but equal Agenda still counts as a change. base is the version
     * the change starts from: that of a change still pending, else this one.
     */
    private fun deAgenda(nueva: Agenda): CopiaAgenda =
        if (nueva === agenda) this
        else CopiaAgenda(nueva, opciones, paraElD40().run { put("agenda", nueva.json()).put("base", optInt("base", agenda.version)) })

    fun mover(desde: Int, hasta: Int) = deAgenda(agenda.mover(desde, hasta))
    fun anadir(p: Persona) = deAgenda(agenda.anadir(p))
    fun cambiar(p: Persona) = deAgenda(agenda.cambiar(p))
    fun quitar(id: String) = deAgenda(agenda.quitar(id))

    /**
     * The options join whatever was pending before.
     */
    fun conOpciones(nuevas: Opciones): CopiaAgenda =
        if (nuevas == opciones) this
        else CopiaAgenda(agenda, nuevas, paraElD40().put("opciones", nuevas.json()))

    /** Una copia de lo que mandar; `{}`, no null, si no queda nada pendiente. */
    fun paraElD40(): JSONObject = JSONObject(saliente?.toString() ?: "{}")

    /** La copia que queda cuando el servidor ha recibido lo mandado. */
    fun confirmada(): CopiaAgenda =
        if (saliente == null) this else CopiaAgenda(agenda, opciones)
}
