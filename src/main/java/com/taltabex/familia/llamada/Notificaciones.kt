package com.taltabex.familia.llamada

import com.taltabex.familia.ui.Textos

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

import kotlin.math.max

/**
 * Los textos de las notificaciones de llamada y las cuentas de cuándo dejan de
 * valer. PURAS, sin pantallas: texto entra y texto sale.
 */
object Notificaciones {

  // Los rótulos de los botones y del aviso de perdida.
  const val CONTESTAR = "Contestar"
  const val RECHAZAR = "Rechazar"
  const val PERDIDA = "Videollamada perdida"
  const val LLAMAR = "Llamar"
  const val VIDEOLLAMAR = "Videollamar"

  /** El color de «Contestar». */
  val VERDE_CONTESTAR = 0xFF16A34A.toInt()

  /** El gris de «Rechazar». */
  val NEUTRO_RECHAZAR = 0xFF5A636E.toInt()

  /** Cuánto suena el timbre. */
  const val SONAR_MS = 45_000L

  /**
   * La hora del día siguiente a la que deja de valer una videollamada perdida:
   * las cuatro de la mañana.
   */
  private val CORTE = LocalTime.of(4, 0)

  /**
   * "prueba" and "entra" give identical texts. hora is used only by "perdida", and any other kind
   * yields empty title and text with no actions instead of failing.
   */
  fun textos(k: String, persona: String?, hora: String): TextosNotificacion {
    val nombre = Textos.ella(persona)
    return when (k) {
      "prueba", "entra" -> TextosNotificacion(
        titulo = nombre,
        texto = "te videollama desde su tablet",
        acciones = listOf(RECHAZAR, CONTESTAR),
        pantalla = listOf(nombre, "te está videollamando", "desde su tablet"),
      )

      "perdida" -> TextosNotificacion(
        titulo = PERDIDA,
        texto = "$nombre te videollamó desde su tablet.",
        acciones = listOf(VIDEOLLAMAR, LLAMAR),
        linea = lineaPerdida(hora),
      )

      else -> TextosNotificacion("", "", emptyList())
    }
  }

  /** «Te videollamó a las 8:47.» */
  fun lineaPerdida(hora: String) = "Te videollamó a las $hora."

  /**
   * Cuándo deja de contar una videollamada perdida.
   *
   * No es «24 horas desde que entró». Es «hasta las cuatro de la mañana del día
   * siguiente». Si te llama el miércoles la videollamada te vale hasta las 04:00
   * del jueves, y luego no.
   *
   * La hora del día en que entró no decide nada. Un miércoles a las once de la
   * noche te vale hasta las 04:00 del jueves, que son cinco horas; uno a las
   * ocho de la mañana te vale veinte.
   */
  fun caduca(momento: Long, zona: ZoneId): Long {
    // Only the local date in zona counts: an instant at 23:00 Wednesday becomes Thursday at 04:00,
    // five hours later, so the same instant can expire differently in another zone.
    val cuando = Instant.ofEpochMilli(momento).atZone(zona)
    return cuando.toLocalDate()
      .plusDays(1)
      .atTime(CORTE)
      .atZone(zona)
      .toInstant()
      .toEpochMilli()
  }

  /**
   * Cuánto le queda de sonar al timbre, o NULO si ya pasó de largo. Se mide
   * desde que se envió.
   */
  fun restante(enviado: Long, ahora: Long): Long? {
    // Sin sello de envío, suena entero.
    val vivo = if (enviado <= 0) 0L else max(0L, ahora - enviado)
    // Sent at 1000 and now 11000 gives 35000 ms left. A clock behind the send stamp clamps to the
    // full 45000, and 45000 ms or more gives null.
    return (SONAR_MS - vivo).takeIf { it > 0 }
  }

  /** ¿Sigue valiendo una videollamada perdida de ese momento? */
  fun vigente(momento: Long, ahora: Long, zona: ZoneId): Boolean = ahora < caduca(momento, zona)

  /** Todas las palabras que pueden salir en las notificaciones. */
  fun todos(persona: String?, hora: String): List<String> =
    listOf("entra", "prueba", "perdida")
      .flatMap { textos(it, persona, hora).todos() }
}
