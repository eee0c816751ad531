package com.taltabex.familia.ui

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.taltabex.familia.R
import java.util.Locale

/**
 * El círculo con la primera inicial de cada persona. El color sale del nombre y es siempre el
 * mismo para el mismo nombre.
 */
object Cara {

    private val COLORES = listOf(
        "#B4532F", "#7A4FA0", "#3F7F5F", "#2F6FAF",
        "#A0782F", "#2F7F8A", "#9C4F6E",
    ).map { Color.parseColor(it) }

    /** Un color estable para cada nombre. */
    fun color(nombre: String): Int {
        val limpio = nombre.trim().lowercase(Locale.ROOT)
        // Trimming and lowercasing first gives "Ana " and "ana" the same color.
        return COLORES[Math.floorMod(limpio.hashCode(), COLORES.size)]
    }

    /** Pinta el círculo con la inicial del nombre y de su color. */
    fun poner(contexto: Context, vista: TextView, nombre: String) {
        vista.text = nombre.trim().take(1).uppercase(Locale.ROOT)
        // mutate keeps the tint from reaching other circles that share this drawable.
        val fondo = ContextCompat.getDrawable(contexto, R.drawable.circulo)!!.mutate()
        DrawableCompat.setTint(fondo, color(nombre))
        vista.background = fondo
    }
}
