package com.taltabex.familia.datos

/** Una invitación recién creada: su enlace y cuándo caduca. */
class InvitacionCreada(val enlace: String, val caduca: String)
