package com.taltabex.familia.ui

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.taltabex.familia.R
import com.taltabex.familia.datos.Persona
import com.taltabex.familia.datos.Telefonos

// Botón hecho a mano: texto centrado en negrita sobre fondo_chico, con un alto mínimo parejo.
fun boton(c: Context, texto: String, altoDp: Int, sp: Float): TextView {
    // Sizes are dp times density: 48 dp at density 2.0 gives a 96 px minimum height.
    val d = c.resources.displayMetrics.density
    return TextView(c).apply {
        text = texto
        gravity = Gravity.CENTER
        minHeight = (altoDp * d).toInt()
        setPadding((16 * d).toInt(), 0, (16 * d).toInt(), 0)
        setTextColor(c.getColor(R.color.texto))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        // Passing the current typeface keeps its family and only adds bold.
        setTypeface(typeface, Typeface.BOLD)
        setBackgroundResource(R.drawable.fondo_chico)
        isClickable = true
        isFocusable = true
    }
}

// Un formulario de persona: nombre, parentesco y teléfono, más los botones.
// Sirve tanto pa agregar como pa editar: se le pasa la persona y cambian los botones.
fun formulario(
    c: Context,
    inicial: Persona?,                       // Persona para editar; null = agregar una nueva
    textoAceptar: String,
    textoOtro: String?,                      // texto del segundo botón; null = sin segundo botón
    alAceptar: (nombre: String, parentesco: String, tel: String) -> Unit,
    alOtro: () -> Unit,
): LinearLayout {
    // No extract UI keeps the keyboard from covering the form with its own full-screen editor in
    // landscape.
    fun campo(d: Float, pista: String, valor: String, tipo: Int) = EditText(c).apply {
        hint = pista
        setText(valor)
        inputType = tipo
        setSingleLine(true)
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
        minHeight = (52 * d).toInt()
        setTextColor(c.getColor(R.color.texto))
        setHintTextColor(c.getColor(R.color.texto_suave))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
    }

    val d = c.resources.displayMetrics.density
    val caja = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
    val nombre = campo(d, "Nombre", inicial?.nombre ?: "",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    val parentesco = campo(d, "Parentesco (hija, vecino…)", inicial?.parentesco ?: "",
        InputType.TYPE_CLASS_TEXT)
    // The phone is shown through Telefonos.paraVer, but alAceptar gets whatever was typed, only
    // trimmed.
    val tel = campo(d, "Teléfono", inicial?.let { Telefonos.paraVer(it.telefono) } ?: "",
        InputType.TYPE_CLASS_PHONE)
    caja.addView(nombre)
    caja.addView(parentesco)
    caja.addView(tel)

    val botones = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL }
    boton(c, textoAceptar, 48, 17f).apply {
        setOnClickListener {
            // Fields are read at click time; empty ones arrive as empty strings, unchecked here.
            alAceptar(nombre.text.toString().trim(), parentesco.text.toString().trim(),
                tel.text.toString().trim())
        }
    }.also { botones.addView(it, LinearLayout.LayoutParams(-2, -2)) }
    if (textoOtro != null) {
        boton(c, textoOtro, 48, 17f).apply { setOnClickListener { alOtro() } }
            .also { botones.addView(it, LinearLayout.LayoutParams(-2, -2).apply { marginStart = (12 * d).toInt() }) }
    }
    caja.addView(botones, LinearLayout.LayoutParams(-2, -2).apply { topMargin = (8 * d).toInt() })
    return caja
}
