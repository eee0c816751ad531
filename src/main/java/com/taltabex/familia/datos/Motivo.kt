package com.taltabex.familia.datos

/** Por qué ha fallado una petición. */
enum class Motivo {
    SIN_RED,
    DIRECCION,
    RESPUESTA_RARA,
    NO_AUTORIZADO,
    PROHIBIDO,
    NO_EXISTE,
    CADUCADO,
    USADO,
    BLOQUEADO,
    TABLET_DESCONECTADA,
    OCUPADA,
    SIN_TOKEN,
    CONFLICTO,
    SIN_SERVICIO,
    OTRO,
}
