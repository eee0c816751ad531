/*
 * Exercises the admin screen AdministrarActivity against the house server `casa`. It covers the
 * agenda list, drag reordering, editing, removing, inviting, the option switches, a failed send
 * and handing over the admin role. Each test signs in with `entrado`. `abrir` builds the activity
 * and waits for the list's first repaint, so assertions see loaded data. Rows inside the
 * RecyclerView are reached by walking the view tree and matching visible text or tags. Results are
 * checked on the server's `agenda` and `opciones` and in the local copy kept by CopiaAlmacen.
 */
package com.taltabex.familia.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import anfitrion.Anfitrion
import com.taltabex.familia.ConCasa
import com.taltabex.familia.FamiliaApp
import com.taltabex.familia.databinding.ActivityAdministrarBinding
import com.taltabex.familia.datos.Api
import com.taltabex.familia.datos.CopiaAlmacen
import com.taltabex.familia.datos.Resultado
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AdministrarTest : ConCasa() {

    /**
     * Set by `abrir`, so a test must call `abrir` before touching `b`, `filas`, `texto` or
     * `pulsar`.
     */
    private lateinit var b: ActivityAdministrarBinding

    @Before
    fun admin() {
        entrado()
    }

    private fun abrir(): AdministrarActivity {
        val c = Robolectric.buildActivity(AdministrarActivity::class.java).create().start()
        b = ActivityAdministrarBinding.bind(raiz(c.get()))
        var repintada = false
        // The observer is registered after create/start but before resume. That way it catches the
        // `onChanged` that resuming's reload triggers.
        filas.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                repintada = true
            }
        })
        c.resume().visible()
        // Back from reading the mailbox and the house, the screen paints the list again.
        esperar { repintada }
        return c.get()
    }

    /**
     * All texts under the root, one per line, so `contains` and `indexOf` can check which rows are
     * present and in what order.
     */
    private fun texto() = Anfitrion.textos(b.root).joinToString("\n")

    /**
     * Depth-first: the view itself comes first, then each child's subtree in child order.
     */
    private fun todas(v: View): List<View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { todas(v.getChildAt(it)) } else emptyList()

    /**
     * Picks the first TextView that is shown and has exactly this text, so hidden views with the
     * same label are skipped.
     */
    private fun View.pulsar(texto: String) =
        todas(this).first { it is android.widget.TextView && it.text.toString() == texto && it.isShown }.tocar()

    /**
     * `single()` fails the test if the list holds no RecyclerView or more than one.
     */
    private val filas get() = todas(b.lista).filterIsInstance<RecyclerView>().single()

    /**
     * The server agenda's `personas` as JSON objects, in the server's order.
     */
    private fun personas() = casa.agenda.getJSONArray("personas").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** The tablet's agenda with one more person, Marta. */
    private fun agendaConMarta() = JSONObject(casa.agenda.toString()).apply {
        // The `toString` round trip copies the agenda, so adding a person leaves `casa.agenda`
        // unchanged until the copy is assigned back.
        getJSONArray("personas").put(JSONObject().put("id", "nuev0003").put("nombre", "Marta").put("parentesco", "nieta").put("telefono", "+34600000003"))
    }

    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The share sheet that the screen opened, and the text it carries. */
    private fun compartido(): String {
        // The screen opens a chooser. The text being shared is the `EXTRA_TEXT` of the intent
        // wrapped inside it.
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun elBuzonGuardaNombreNumeroYCopiaYRepintaLaPantallaAbierta() {
        assertEquals("Rosario", sesion.persona)
        // The mailbox push already stored the person's name and the tablet's number in the
        // session. A later agenda push must repaint the screen that is already open.
        assertEquals(casa.numero, sesion.numeroD40)
        abrir()
        assertEquals(Textos.casaDe("Rosario"), b.casa.text.toString())
        casa.agenda = agendaConMarta()
        casa.mandarDatos()
        Anfitrion.entregar(casa, "fcm-1")
        esperar { texto().contains("Marta · nieta") }
    }

    @Test
    fun laListaLlevaLaRayaTrasLosAvisosYArrastrarReordena() {
        abrir()
        val t = texto()
        // Rows before the separator line are the people the agenda's `avisos` count covers. Child
        // 2 is the first row after the line, counting the separator as child 1.
        assertTrue(t.indexOf("Lucía · hija") < t.indexOf(Textos.RAYA) && t.indexOf(Textos.RAYA) < t.indexOf("Paco · vecino"))
        // Paco's row, dragged by its handle up to the top.
        val asa = todas(filas.getChildAt(2)).first { it.tag == "asa" }
        val donde = IntArray(2).also { asa.getLocationInWindow(it) }
        val lista = IntArray(2).also { filas.getLocationInWindow(it) }
        // The centre of the handle in the list's own coordinates, because the touch events are
        // dispatched to the list.
        val x = (donde[0] - lista[0] + asa.width / 2).toFloat()
        var y = (donde[1] - lista[1] + asa.height / 2).toFloat()
        val inicio = SystemClock.uptimeMillis()
        fun tocar(accion: Int) {
            filas.dispatchTouchEvent(MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), accion, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        tocar(MotionEvent.ACTION_DOWN)
        // Moves up 8 px at a time with 20 ms of looper time per step, so the drag is seen as a
        // gradual motion up to y = 0.
        while (y > 0f) { y -= 8f; tocar(MotionEvent.ACTION_MOVE) }
        tocar(MotionEvent.ACTION_UP)
        // The row settles back into place before the move is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        esperar { personas()[0].getString("nombre") == "Paco" }
        // The dragged row moved from below the line to the top, so it now falls within `avisos`,
        // which becomes 2.
        assertEquals(2, casa.agenda.getInt("avisos"))
    }

    @Test
    fun editarGuardaEnLaTabletYUnNumeroMaloNo() {
        abrir()
        filas.getChildAt(0).tocar()
        // The third field of the open form is the phone number. "12" is refused with `NO_VALE`,
        // and the form stays open.
        todas(filas).filterIsInstance<EditText>()[2].setText("12")
        b.lista.pulsar("Guardar")
        assertEquals(Textos.NO_VALE, b.linea.text.toString())
        // The form is still open, drawn again.
        val campos = todas(filas).filterIsInstance<EditText>()
        campos[0].setText("Lucía María")
        campos[2].setText("600 000 009")
        b.lista.pulsar("Guardar")
        esperar { personas()[0].getString("nombre") == "Lucía María" }
        // The number is stored with the spaces removed and a +34 prefix: "600 000 009" becomes
        // "+34600000009".
        assertEquals("+34600000009", personas()[0].getString("telefono"))
    }

    @Test
    fun quitarAQuienTieneLaAppLaQuitaDeLaAgendaYDeLaCasa() {
        val admin = Api(casa.direccion, sesion.clave, FamiliaApp.cliente)
        val enlace = (admin.invitar("veci0002", "Paco") as Resultado.Ok).valor.enlace
        // The invitation token is the last path segment of the link. Signing up with it adds a
        // member that the server links to agenda person `veci0002`.
        Api(casa.direccion, null, FamiliaApp.cliente).alta(token = enlace.substringAfterLast('/'))
        val paco = casa.miembros.last().id
        abrir()
        // The remove action is only tried once the local copy shows agenda person 1 linked to the
        // new member's id.
        esperar { CopiaAlmacen.cargar(sesion)!!.agenda.personas[1].miembro == paco.toInt() }
        filas.getChildAt(2).tocar()
        b.lista.pulsar("Quitar")
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).tocar()
        esperar { casa.miembros.none { it.id == paco } }
        assertEquals(listOf("Lucía"), personas().map { it.getString("nombre") })
    }

    @Test
    fun anadirInvitaYComparteElEnlaceComoInvitarAQuienNoTieneLaApp() {
        abrir()
        b.masInvitar.pulsar("+ Invitar a alguien")
        val formulario = dialogo().window!!.decorView
        // The dialog's fields, in order, are name, kinship and phone.
        val campos = todas(formulario).filterIsInstance<EditText>()
        campos[0].setText("Marta")
        campos[1].setText("nieta")
        campos[2].setText("600000003")
        formulario.pulsar("Invitar")
        val texto = compartido()
        val marta = personas().last()
        assertEquals("Marta", marta.getString("nombre"))
        val (token, invitacion) = casa.invitaciones.entries.single()
        assertEquals(marta.getString("id"), invitacion.ref)
        // The shared text names no inviter, and its link carries the token of the single
        // invitation, whose `ref` is the new person's id.
        assertEquals(Textos.invitacion(null, "Rosario", "https://casa.hogar.example/i/$token"), texto)
        // Paco has no app: his row's Invitar.
        todas(filas.getChildAt(2)).first { it.tag == "invitar" }.tocar()
        compartido()
        // Two invitations now exist, one for the new person and one for the row without the app.
        assertEquals(setOf(marta.getString("id"), "veci0002"), casa.invitaciones.values.map { it.ref }.toSet())
    }

    @Test
    fun lasOpcionesLleganALaTablet() {
        abrir()
        b.contestarSola.tocar()
        // Each switch turns its option off. The test waits for the local copy and then checks that
        // the server holds the same value.
        esperar { CopiaAlmacen.cargar(sesion)?.opciones?.contestarSola == false }
        b.decirDuerme.tocar()
        esperar { CopiaAlmacen.cargar(sesion)?.opciones?.decirQueDuerme == false }
        assertEquals(false, casa.opciones.getBoolean("contestar_sola"))
        assertEquals(false, casa.opciones.getBoolean("decir_que_duerme"))
    }

    @Test
    fun siElEnvioFallaLaPantallaCargaLaCopiaQueLlegoMientras() {
        abrir()
        casa.parar()
        // The switch is toggled, and while that change is on its way a newer copy reaches the store.
        b.contestarSola.performClick()
        CopiaAlmacen.recibir(sesion, JSONObject().put("agenda", agendaConMarta()))
        esperar { b.linea.isShown }
        assertTrue(texto().contains("Marta · nieta"))
        // After the failure the screen shows its status line and loads the newer copy. The new row
        // appears and the switch is back to checked, so the toggled value is not kept.
        assertTrue(b.contestarSola.isChecked)
    }

    @Test
    fun pasarElPapelCierraLaPantallaYBorraLaCopia() {
        val otra = otroMovil()
        val a = abrir()
        b.pasar.pulsar("Pasar a otra persona")
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The first item in the list of candidates is the other phone's member. Confirming hands
        // the admin role to that member.
        dialogo().listView.performItemClick(null, 0, 0)
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).tocar()
        esperar { a.isFinishing }
        assertEquals("familiar", sesion.papel)
        // After handing over, this phone is `familiar`, its local copy is deleted and the screen
        // closes.
        assertNull(CopiaAlmacen.cargar(sesion))
        assertEquals("admin", casa.miembros.single { it.id == otra.miembro }.papel)
    }
}
