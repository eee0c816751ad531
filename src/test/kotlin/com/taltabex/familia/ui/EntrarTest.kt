package com.taltabex.familia.ui

import com.taltabex.familia.ConCasa
import com.taltabex.familia.databinding.ActivityEntrarBinding
import org.junit.Assert.assertEquals
import org.junit.Test

class EntrarTest : ConCasa() {

    @Test
    fun entraConLasCifrasDeLaTabletYPasaALosPasos() {
        val b = ActivityEntrarBinding.bind(raiz(abrir(EntrarActivity::class.java).get()))
        b.campoCifras.setText(casa.cifras)
        b.boton.tocar()
        esperar { sesion.abierta }
        assertEquals(casa.miembros.single().clave, sesion.clave)
        assertEquals("admin", sesion.papel)
        esperar { b.boton.text == Textos.pasos[0].boton }
        assertEquals(Textos.listo(null), b.titulo.text.toString())
    }
}
