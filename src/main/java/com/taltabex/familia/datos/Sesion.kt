package com.taltabex.familia.datos

import android.content.Context

/**
 * Todo lo que la app sabe de ti en este momento. Cerrar la sesión es
 * borrarlo todo.
 */
class Sesion(private val almacen: Almacen) {

    /** La dirección del servidor al que se habla. */
    var direccion: String?
        get() = almacen.leer("direccion")
        set(v) = almacen.escribir("direccion", v)

    /** La clave del alta: la dirección no vale sin ella. */
    var clave: String?
        get() = almacen.leer("clave")
        set(v) = almacen.escribir("clave", v)

    /** Quién eres dentro de la familia. */
    var miembro: Long?
        get() = almacen.leer("miembro")?.toLongOrNull()
        set(v) = almacen.escribir("miembro", v?.toString())

    /**
     * Every key stored here must also be listed in cerrar, or it outlives logout.
     */
    var papel: String?
        get() = almacen.leer("papel")
        set(v) = almacen.escribir("papel", v)

    /** El nombre de ella, la de la casa. */
    var persona: String?
        get() = almacen.leer("persona")
        set(v) = almacen.escribir("persona", v)

    var numeroD40: String?
        get() = almacen.leer("numeroD40")
        set(v) = almacen.escribir("numeroD40", v)

    /** Quién te invitó al alta. */
    var invita: String?
        get() = almacen.leer("invita")
        set(v) = almacen.escribir("invita", v)

    /** Cómo te llamas, para saludarte en pantalla. */
    var nombre: String?
        get() = almacen.leer("nombre")
        set(v) = almacen.escribir("nombre", v)

    /** Se guarda como "1"; al ponerla a false se borra. */
    var entrada: Boolean
        get() = almacen.leer("entrada") == "1"
        set(v) = almacen.escribir("entrada", if (v) "1" else null)

    /** Sello de la última llamada perdida ya conocida. */
    var perdida: Long?
        get() = almacen.leer("perdida")?.toLongOrNull()
        set(v) = almacen.escribir("perdida", v?.toString())

    /** Lo último que se recibió de la agenda común. */
    var copiaAgenda: String?
        get() = almacen.leer("copiaAgenda")
        set(v) = almacen.escribir("copiaAgenda", v)

    var copiaOpciones: String?
        get() = almacen.leer("copiaOpciones")
        set(v) = almacen.escribir("copiaOpciones", v)

    /**
     * Hay una familia abierta: hacen falta la clave y la dirección.
     */
    val abierta: Boolean get() = !clave.isNullOrEmpty() && !direccion.isNullOrEmpty()

    /** El alta fue bien: guarda la dirección y la identidad que trae. */
    fun guardarAlta(direccion: String, alta: Alta) {
        // Keys are written one at a time, so abierta only turns true once clave follows.
        this.direccion = direccion
        this.clave = alta.clave
        this.miembro = alta.miembro
        this.papel = alta.papel
        // An empty name is stored as absent, so nombre reads null, not "".
        this.nombre = alta.nombre.ifEmpty { null }
    }

    /** Cierra la sesión. */
    fun cerrar() = listOf("direccion", "clave", "miembro", "papel", "persona",
        "numeroD40", "invita", "nombre", "entrada", "perdida",
        "copiaAgenda", "copiaOpciones")
        .forEach { almacen.escribir(it, null) }

    companion object {
        /**
         * applicationContext keeps no Activity alive. Every instance reads the same private file,
         * so separate Sesion objects share state.
         */
        fun de(contexto: Context): Sesion =
            Sesion(AlmacenPreferencias(contexto.applicationContext.getSharedPreferences("familia_sesion", Context.MODE_PRIVATE)))
    }
}
