package com.taltabex.familia.datos

import org.json.JSONObject

/**
 * Un elemento del buzón de la casa: id del que hay que avisar que se ha recibido y
 * cuerpo del evento tal cual lo mandó la casa.
 */
class ElementoBuzon(val id: Long, val datos: JSONObject)
