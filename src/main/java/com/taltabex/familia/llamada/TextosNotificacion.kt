package com.taltabex.familia.llamada

/**
 * Los textos de una notificación.
 *
 * @param acciones los rótulos de los botones.
 * @param pantalla los textos de la pantalla de la llamada entrante.
 * @param linea la línea de detalle, p. ej. «Te videollamó a las 8:47.»
 */
class TextosNotificacion(
  val titulo: String,
  val texto: String,
  val acciones: List<String>,
  val pantalla: List<String> = emptyList(),
  val linea: String? = null,
) {
  fun todos(): List<String> = listOfNotNull(titulo, texto, linea) + acciones + pantalla
}
