/*
 * Stores Almacen text values in Android SharedPreferences, returning null for missing keys and
 * removing a key when null is written.
 */
package com.taltabex.familia.datos

import android.content.SharedPreferences
import androidx.core.content.edit

/** Almacen sobre las SharedPreferences de Android. */
class AlmacenPreferencias(private val prefs: SharedPreferences) : Almacen {
    override fun leer(clave: String) = prefs.getString(clave, null)
    override fun escribir(clave: String, valor: String?) {
        // edit applies the change without committing synchronously, but later reads on this object
        // still see it.
        prefs.edit { if (valor == null) remove(clave) else putString(clave, valor) }
    }
}
