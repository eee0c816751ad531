package com.taltabex.familia.datos

/** Una persona de la casa, como la muestra a quien gestiona las invitaciones. */
class MiembroCasa(
    val id: Long,
    val nombre: String,
    val papel: String,
    val recibe: Boolean,
)
