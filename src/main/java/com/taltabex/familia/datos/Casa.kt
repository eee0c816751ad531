package com.taltabex.familia.datos

/** Lo que el servidor dice de la casa a la que pertenecemos. */
class Casa(
    val papel: String,
    val tabletConectada: Boolean,
    val desde: String?,
    val duerme: Boolean?,
    val probado: String?,
    val miembros: List<MiembroCasa>?
)
