/*
 * Shows the admin screen for a household: the family list and two switches, both drawn from a
 * local copy of the agenda that is loaded at start, reloaded when the store reports a change, and
 * refreshed on resume. Each edit (reorder, save, add, remove, switch) goes through cambiar, which
 * paints the new copy at once, sends it on a single background thread, and then keeps it or rolls
 * it back. Network work runs on hilo and every result comes back through runOnUiThread, where it
 * checks isDestroyed. The enviando and recargar flags make sure an incoming copy never overwrites
 * a send or a drag that is still in progress.
 */
package com.taltabex.familia.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.taltabex.familia.FamiliaApp
import com.taltabex.familia.databinding.ActivityAdministrarBinding
import com.taltabex.familia.datos.Api
import com.taltabex.familia.datos.CopiaAgenda
import com.taltabex.familia.datos.CopiaAlmacen
import com.taltabex.familia.datos.Motivo
import com.taltabex.familia.datos.Persona
import com.taltabex.familia.datos.RecogerBuzon
import com.taltabex.familia.datos.Resultado
import com.taltabex.familia.datos.Sesion
import com.taltabex.familia.datos.Telefonos
import java.util.concurrent.Executors

/**
 * Pantalla del administrador: la familia y las opciones.
 * Cada cambio se manda al d40.
 */
class AdministrarActivity : AppCompatActivity() {

    /**
     * The screen is built only when the session is open and its role is "admin". Otherwise
     * onCreate finishes before b is bound, which is why the other lifecycle methods check b first.
     */
    private lateinit var sesion: Sesion
    private lateinit var b: ActivityAdministrarBinding
    private lateinit var lista: ListaFamilia
    /**
     * Being a single thread, it runs sends, follow-up actions and invitations one at a time, in
     * the order they were queued.
     */
    private val hilo = Executors.newSingleThreadExecutor()

    /**
     * Null until a copy of the family exists on this device. While it is null, pintar shows only
     * the "no family yet" text.
     */
    private var copia: CopiaAgenda? = null
    /**
     * The message shown in the linea view. Null hides that view.
     */
    private var aviso: String? = null
    /**
     * True while a change is being sent. It allows only one send at a time.
     */
    private var enviando = false
    /**
     * Set when a copy arrives during a send or a drag, so that it is loaded once that work ends.
     */
    private var recargar = false
    /**
     * Null until a household query has reported whether the tablet is connected.
     */
    private var tabletConectada: Boolean? = null
    /**
     * Only one dialog is kept at a time. A new dialog dismisses the previous one, and onDestroy
     * dismisses the last.
     */
    private var dialogo: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sesion = Sesion.de(this)
        if (!sesion.abierta || sesion.papel != "admin") { finish(); return }

        b = ActivityAdministrarBinding.inflate(LayoutInflater.from(this))
        setContentView(b.root)

        val yo = sesion.persona
        b.casa.text = Textos.casaDe(yo)
        b.titulo.text = "Familia y opciones"
        b.seccionFamilia.text = "Familia"
        b.seccionOpciones.text = "Opciones"
        // "Avisos de caída:" en negrita (los 16 primeros caracteres).
        b.ayuda.text = SpannableStringBuilder("Avisos de caída: a los de encima de la raya, por ese orden. Para cambiarlo, arrastra desde los puntos. Toca a alguien para cambiar sus datos.").apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        b.sinCopia.text = "Todavía no tenemos la familia. La tablet la manda cuando se conecta."

        b.opcionContestarTitulo.text = "Contestar sola las llamadas de voz"
        b.opcionContestarTexto.text = Textos.opcionContestarTexto(yo)
        b.opcionDuermeTitulo.text = Textos.opcionDuerme(yo)
        b.opcionDuermeTexto.text = "Si el dispositivo de monitorización ve que duerme en su habitación, Carmela os lo dice antes de llamar y pregunta si queréis que suene."

        lista = ListaFamilia(this, b.pagina,
            ::cambiarOrden,
            { p -> guardarPersona(p) },
            { p -> preguntarQuitar(p) },
            { p -> invitar(p) },
            { p -> esTu(p) })
        b.lista.addView(lista.vista, ancho())

        b.masInvitar.addView(boton(this, "+ Invitar a alguien", 56, 18f).apply { setOnClickListener { nuevaPersona() } }, ancho())
        b.pasar.addView(boton(this, "Pasar a otra persona", 56, 18f).apply { setOnClickListener { elegirQuienAdministra() } }, ancho())

        copia = CopiaAlmacen.cargar(sesion)
        pintar()
    }

    override fun onStart() {
        super.onStart()
        if (!::b.isInitialized) return
        // Si la copia guardada cambia mientras se mira, se vuelve a cargar.
        CopiaAlmacen.alCambiar = { runOnUiThread { if (!isDestroyed) alLlegarCopia() } }
    }

    override fun onResume() {
        super.onResume()
        if (!::b.isInitialized) return
        val api = FamiliaApp.api(this) ?: return
        hilo.execute {
            // The mailbox is collected first, so a copy sent by the tablet is stored before the
            // household is queried and the screen is reloaded.
            RecogerBuzon.recoger(api, sesion) { desdeTablet -> CopiaAlmacen.recibir(sesion, desdeTablet) }
            // Any failed query leaves casa null. The role and connection state then stay
            // unchanged, but the copy is still reloaded.
            val casa = (api.casa() as? Resultado.Ok)?.valor
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                if (casa != null) {
                    tabletConectada = casa.tabletConectada
                    // Con la tablet conectada, el aviso de que lo recibirá al conectarse ya no hace falta.
                    if (casa.tabletConectada && aviso == Textos.CAMBIO_SIN_CONEXION) aviso = null
                    // Si le han quitado el administrar mientras estaba aquí, se vuelve a su sitio.
                    if (casa.papel != "admin") {
                        sesion.papel = casa.papel
                        CopiaAlmacen.borrar(sesion)
                        finish(); return@runOnUiThread
                    }
                }
                alLlegarCopia()
            }
        }
    }

    override fun onStop() {
        CopiaAlmacen.alCambiar = null
        super.onStop()
    }

    override fun onDestroy() {
        dialogo?.dismiss()
        hilo.shutdown()
        super.onDestroy()
    }

    /** Llega una copia nueva a su sitio: que no le pise un envío o un arrastre a medias. */
    private fun alLlegarCopia() {
        // If a send or drag is in progress, the reload is only marked as pending. cambiar or the
        // list performs it later.
        if (enviando || lista.ocupada) { recargar = true; return }
        recargar = false
        copia = CopiaAlmacen.cargar(sesion)
        pintar()
    }

    private fun ancho() = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    private fun cambiarOrden(desde: Int, hasta: Int) {
        // With no copy loaded, a drag changes nothing.
        val base = copia ?: return
        cambiar(base.mover(desde, hasta))
    }

    /**
     * Aplica un cambio: se pinta al momento y se manda al d40.
     * Si el d40 lo acepta, se guarda; si falla, se vuelve a la copia de antes.
     * [trasOk] corre en el hilo de red cuando el d40 lo ha aceptado.
     */
    private fun cambiar(nueva: CopiaAgenda, trasOk: ((Api) -> Unit)? = null) {
        // Returns without sending when there is no copy or no API. The views may still show the
        // attempted edit until the next paint.
        val anterior = copia ?: return
        // When the edit produced the very same object, nothing is sent. Repainting resets the list
        // or switch to the current copy.
        if (nueva === anterior) { pintar(); return }
        val api = FamiliaApp.api(this) ?: return
        // A second edit made during a send is dropped. Repainting puts the views back to the copy
        // being sent.
        if (enviando) { pintar(); return }
        enviando = true
        aviso = null
        copia = nueva
        pintar()
        hilo.execute {
            val r = api.alD40(nueva.paraElD40())
            // Tras un cambio aceptado, se pregunta si la tablet está conectada.
            val conectada = if (r is Resultado.Ok) (api.casa() as? Resultado.Ok)?.valor?.tabletConectada else null
            // Runs on hilo after the send is accepted. Any runOnUiThread call it makes is posted
            // before the block below, so its warning is set first and kept.
            if (r is Resultado.Ok && trasOk != null) trasOk(api)
            runOnUiThread {
                // Cleared before the isDestroyed check so the flag can never stay stuck.
                enviando = false
                if (isDestroyed) return@runOnUiThread
                when (r) {
                    is Resultado.Ok -> {
                        copia = nueva.confirmada()
                        CopiaAlmacen.guardar(sesion, copia as CopiaAgenda)
                        if (conectada != null) tabletConectada = conectada
                        // Si no hay otro aviso, se avisa según esté o no conectada la tablet.
                        if (aviso == null) aviso = Textos.cambioSinConexion(conectada ?: tabletConectada)
                    }
                    is Resultado.Fallo -> {
                        // On failure the copy captured before the edit is restored and painted,
                        // which undoes the change on screen.
                        copia = anterior
                        aviso = Textos.error(r.motivo)
                    }
                }
                // Si llegó una copia nueva mientras se enviaba, se carga ahora.
                if (recargar) alLlegarCopia() else pintar()
            }
        }
    }

    /** Solo es válida si hay nombre y un número de verdad. */
    private fun guardarPersona(p: Persona): Boolean {
        // Returns false when the edit is rejected and true when it is sent or already matches.
        // Example: the same name and relationship with an equivalent phone number per
        // Telefonos.mismo returns true and sends nothing.
        val base = copia ?: return false
        if (p.nombre.isBlank() || !Telefonos.valido(p.telefono)) {
            decir("No se ha podido guardar. Revisa el nombre y el número, y que no esté ya en la familia.")
            return false
        }
        val nueva = base.cambiar(p)
        if (nueva === base) {
            // Sin cambio que mandar: vale si ya estaba así.
            val antes = base.agenda.personas.firstOrNull { it.id == p.id }
            val igual = antes != null && antes.nombre == p.nombre && antes.parentesco == p.parentesco &&
                Telefonos.mismo(antes.telefono, p.telefono)
            if (!igual) decir("No se ha podido guardar. Revisa el nombre y el número, y que no esté ya en la familia.")
            return igual
        }
        cambiar(nueva)
        return true
    }

    private fun decir(texto: String?) {
        // Sets the warning and shows it directly, without repainting the whole screen.
        aviso = texto
        b.linea.visibility = if (texto == null) View.GONE else View.VISIBLE
        b.linea.text = texto ?: ""
    }

    private fun preguntarQuitar(p: Persona) {
        val base = copia ?: return
        // The admin cannot remove themselves. The copy used is the one present when the dialog
        // opens.
        if (esTu(p)) return
        dialogo?.dismiss()
        dialogo = AlertDialog.Builder(this)
            .setMessage(Textos.confirmarQuitar(p.nombre, p.miembro != null))
            .setPositiveButton("Quitar") { _, _ ->
                cambiar(base.quitar(p.id)) { api ->
                    // Si tenía la app, también se le quita de la casa.
                    val miembro = p.miembro
                    if (miembro != null) {
                        // A failure here shows a warning but does not restore the person, because
                        // the agenda change was already accepted.
                        val r = api.quitar(miembro.toLong())
                        if (r is Resultado.Fallo) runOnUiThread { aviso = Textos.error(r.motivo); pintar() }
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun nuevaPersona() {
        val base = copia ?: return
        dialogo?.dismiss()
        val d = AlertDialog.Builder(this).setTitle("Invitar a alguien").create()
        val f = formulario(this, null, "Invitar", "Cancelar", { nombre, parentesco, tel ->
            val nueva = Persona(Persona.nuevoId(), nombre, parentesco, tel)
            // An invalid name or number skips anadir, so the unchanged copy is detected just
            // below.
            val cambio = if (nombre.isNotBlank() && Telefonos.valido(tel)) base.anadir(nueva) else base
            // Si no vale, la ventana sigue abierta con lo escrito.
            if (cambio === base) {
                decir("No se ha podido guardar. Revisa el nombre y el número, y que no esté ya en la familia.")
            } else {
                d.dismiss()
                // Takes the last person of the new agenda as the one just added.
                val guardada = cambio.agenda.personas.last()
                // La invitación se manda cuando el d40 ya tiene a la persona nueva.
                cambiar(cambio) { api -> invitarDesdeElHilo(api, guardada) }
            }
        }, { d.dismiss() })
        d.setView(f, 48, 16, 48, 0)
        dialogo = d
        d.show()
    }

    private fun invitar(p: Persona) {
        // Sends an invitation for someone already in the list without changing the agenda.
        val api = FamiliaApp.api(this) ?: return
        hilo.execute { invitarDesdeElHilo(api, p) }
    }

    /** Si la persona es quien tiene abierta la sesión. */
    private fun esTu(p: Persona): Boolean =
        p.miembro?.let { it.toLong() == sesion.miembro } ?: false

    /**
     * Null when no copy is loaded or the admin has no entry in the agenda.
     */
    private fun yo(): Persona? = copia?.agenda?.personas?.firstOrNull { esTu(it) }

    private fun invitarDesdeElHilo(api: Api, p: Persona) {
        // Runs on hilo. The result is shared through the system chooser on the UI thread.
        when (val r = api.invitar(p.id, p.nombre)) {
            is Resultado.Ok -> runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // Firma quien invita: su nombre en la agenda o, si no, el de la sesión.
                val invita = (yo()?.nombre?.takeIf { it.isNotBlank() } ?: sesion.nombre)
                val texto = Textos.invitacion(invita, sesion.persona, r.valor.enlace)
                val salir = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, texto)
                try { startActivity(Intent.createChooser(salir, Textos.invitarA(p.nombre))) }
                catch (e: Exception) { aviso = Textos.error(Motivo.OTRO); pintar() }
            }
            is Resultado.Fallo -> runOnUiThread { aviso = Textos.error(r.motivo); pintar() }
        }
    }

    private fun elegirQuienAdministra() {
        val api = FamiliaApp.api(this) ?: return
        hilo.execute {
            // The household is fetched fresh each time, so the candidate list reflects its current
            // members.
            val r = api.casa()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                if (r is Resultado.Fallo) { aviso = Textos.error(r.motivo); pintar(); return@runOnUiThread }
                // Any result that is not a Fallo is treated as Ok here.
                val casa = (r as Resultado.Ok).valor
                val agenda = copia?.agenda
                // Members with the "admin" role are left out, and a blank name becomes "Sin
                // nombre".
                val otros = (casa.miembros ?: emptyList())
                    .filter { it.papel != "admin" }
                    .map { m ->
                        // El nombre de la agenda, si está; si no, el de la casa.
                        val deAgenda = agenda?.personas?.firstOrNull { it.miembro?.toLong() == m.id }
                        (m.id to (deAgenda?.nombre ?: m.nombre).ifBlank { "Sin nombre" })
                    }
                if (otros.isEmpty()) {
                    aviso = "Todavía no hay nadie más con la app en la casa."
                    pintar(); return@runOnUiThread
                }
                dialogo?.dismiss()
                dialogo = AlertDialog.Builder(this)
                    .setTitle("Pasar a otra persona")
                    .setItems(otros.map { it.second }.toTypedArray()) { _, i -> confirmarPasar(otros[i].first, otros[i].second) }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
        }
    }

    private fun confirmarPasar(miembro: Long, nombre: String) {
        dialogo?.dismiss()
        dialogo = AlertDialog.Builder(this)
            .setMessage(Textos.confirmarPasar(nombre))
            .setPositiveButton("Pasar") { _, _ -> pasar(miembro) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun pasar(miembro: Long) {
        val api = FamiliaApp.api(this) ?: return
        hilo.execute {
            val r = api.pasarPapel(miembro)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                if (r is Resultado.Ok) {
                    // Once the role is handed over, the local role and the stored copy are dropped
                    // and the screen closes.
                    sesion.papel = "familiar"   // ya no administra
                    CopiaAlmacen.borrar(sesion)
                    finish()
                } else if (r is Resultado.Fallo) {
                    aviso = Textos.error(r.motivo); pintar()
                }
            }
        }
    }

    private fun pintar() {
        // The warning line is updated even when there is no copy, so errors still show.
        val base = copia
        val hay = base != null
        b.sinCopia.visibility = if (hay) View.GONE else View.VISIBLE
        b.lista.visibility = if (hay) View.VISIBLE else View.GONE
        b.masInvitar.visibility = if (hay) View.VISIBLE else View.GONE
        b.opciones.visibility = if (hay) View.VISIBLE else View.GONE

        b.linea.visibility = if (aviso == null) View.GONE else View.VISIBLE
        b.linea.text = aviso ?: ""

        if (base == null) return

        lista.poner(base.agenda)

        // Al poner el checked se dispara el listener: se quita y se pone a mano.
        b.contestarSola.setOnCheckedChangeListener(null)
        b.decirDuerme.setOnCheckedChangeListener(null)
        b.contestarSola.isChecked = base.opciones.contestarSola
        b.decirDuerme.isChecked = base.opciones.decirQueDuerme
        // The listeners are re-attached after the values are set, so only a user toggle sends a
        // change through cambiar.
        b.contestarSola.setOnCheckedChangeListener { _, si -> copia?.let { cambiar(it.conOpciones(it.opciones.copy(contestarSola = si))) } }
        b.decirDuerme.setOnCheckedChangeListener { _, si -> copia?.let { cambiar(it.conOpciones(it.opciones.copy(decirQueDuerme = si))) } }

        // A null relationship is passed on as is when the admin has no entry in the agenda.
        val yo = yo()?.parentesco
        b.seccionAdmin.text = Textos.tituloAdmin(yo)
        b.ayudaAdmin.text = Textos.explicacionAdmin(yo)
    }
}
