package com.taltabex.familia.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.taltabex.familia.R
import com.taltabex.familia.datos.Agenda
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
    }.also { botones.addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)) }
    if (textoOtro != null) {
        boton(c, textoOtro, 48, 17f).apply { setOnClickListener { alOtro() } }
            .also { botones.addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = (12 * d).toInt() }) }
    }
    caja.addView(botones, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = (8 * d).toInt() })
    return caja
}

/**
 * La lista de la familia dentro de un ScrollView: cada fila se ordena
 * arrastrándola de su asa y se edita tocándola.
 */
class ListaFamilia(
    private val contexto: Context,
    private val desliza: ScrollView,
    /** Se soltó una fila movida: de qué posición a cuál. */
    private val alMover: (de: Int, a: Int) -> Unit,
    /** Se guardó la edición de esta persona. Cierra o no, según si salió. */
    private val alGuardar: (Persona) -> Boolean,
    private val alQuitar: (Persona) -> Unit,
    /** Mandar la invitación a esta persona. */
    private val alInvitar: (Persona) -> Unit,
    /** ¿Esta persona soy yo? */
    private val esTu: (Persona) -> Boolean
) {
    /** La lista en sí; se mide entera y la desplaza el ScrollView de fuera. */
    val vista: RecyclerView

    private var agenda: Agenda = Agenda(emptyList(), 0, 0)
    private var filas: ArrayList<FilaFamilia> = ArrayList()
    private var editando: String? = null          // el formulario abierto, por id
    /**
     * -1 means no move yet. It is only set in onMove, so a row picked up but not yet moved does
     * not make ocupada true.
     */
    private var inicio = -1
    /** Hasta dónde se llegó al arrastrar. Lo último siempre gana. */
    private var fin = -1

    private val principal = Handler(Looper.getMainLooper())

    private var arrastrado: RecyclerView.ViewHolder? = null

    /** Mientras se arrastra, desplaza el ScrollView de fuera si la fila se
     *  acerca a su borde de arriba o de abajo. */
    private val deslizar = object : Runnable {
        override fun run() {
            val v = arrastrado ?: return
            val ojo = IntArray(2)
            val donde = IntArray(2)
            v.itemView.getLocationOnScreen(ojo)
            desliza.getLocationOnScreen(donde)
            val borde = dp(BORDE_DP)
            val paso = dp(PASO_DP)
            val arriba = ojo[1]
            val abajo = ojo[1] + v.itemView.height
            when {
                // The lower edge is checked first. If a row is so tall that it sits near both
                // edges at once, it scrolls down.
                abajo > donde[1] + desliza.height - borde -> desliza.scrollBy(0, paso)
                arriba < donde[1] + borde -> desliza.scrollBy(0, -paso)
            }
            // Posts itself again about every 16 ms until clearView removes it. At density 2 each
            // tick scrolls 24 px once the row is within 220 px of an edge.
            principal.postDelayed(this, 16)
        }
    }

    private val ayudante = ItemTouchHelper(object : ItemTouchHelper.Callback() {

        // Solo arrastre hacia arriba o abajo, sin deslizar.
        override fun getMovementFlags(rv: RecyclerView, h: RecyclerView.ViewHolder): Int =
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

        // Que no empiece a arrastrar el solo, que se lo damos a mano desde el
        // asa. Si empezara solo, se comería el tocar para editar.
        override fun isLongPressDragEnabled(): Boolean = false
        override fun isItemViewSwipeEnabled(): Boolean = false

        override fun onMove(rv: RecyclerView, h: RecyclerView.ViewHolder,
                            destino: RecyclerView.ViewHolder): Boolean {
            // A holder has NO_POSITION while adapter updates are pending. Such moves are refused.
            val a = h.bindingAdapterPosition
            val b = destino.bindingAdapterPosition
            if (a == RecyclerView.NO_POSITION || b == RecyclerView.NO_POSITION) return false
            // inicio keeps the position where the first move started, and fin the last target. For
            // example, dragging row 2 down through 3 and 4 to 5 gives moves 2→3, 3→4 and 4→5.
            // inicio ends at 2 and fin at 5, and alMover gets (2, 5) once.
            if (inicio == -1) inicio = a
            // Sin vivir de avisos: la lista se reordena y eso es lo que se pinta.
            filas.add(b, filas.removeAt(a))
            fin = b
            // Reporting the move keeps the RecyclerView in step with the reordered filas.
            adaptador.notifyItemMoved(a, b)
            return true
        }

        override fun onSwiped(h: RecyclerView.ViewHolder, direccion: Int) { /* no se desliza */ }

        override fun onSelectedChanged(h: RecyclerView.ViewHolder?, accion: Int) {
            super.onSelectedChanged(h, accion)
            // Se empezó a arrastrar: inclinarla, levantarla y vigilar los bordes.
            if (h != null && accion == ItemTouchHelper.ACTION_STATE_DRAG) {
                h.itemView.rotation = -1.6f
                (h as? HolderPersona)?.levantar(true)
                // Removing before posting keeps a single loop running even if a drag is selected
                // twice without being cleared.
                principal.removeCallbacks(deslizar)
                principal.post(deslizar)
                arrastrado = h
            }
        }

        override fun clearView(rv: RecyclerView, h: RecyclerView.ViewHolder) {
            super.clearView(rv, h)
            // Recta, como estaba.
            h.itemView.rotation = 0f
            (h as? HolderPersona)?.levantar(false)
            principal.removeCallbacks(deslizar)
            arrastrado = null
            // Vale por mover. Recordar hasta dónde llegó (lo último gana).
            val de = inicio
            // inicio is only set in onMove, so when de is not -1, fin has been set too. A drag
            // with no move never calls alMover.
            val a = if (fin == -1) de else fin
            // These are reset before the post, so ocupada is false at once. The callback uses the
            // copied de and a.
            inicio = -1
            fin = -1
            if (de != -1) {
                // Se avisa en el siguiente pase, cuando la vista ya terminó.
                vista.post { alMover(de, a) }
            }
        }
    })

    private val adaptador = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = filas.size

        // RAYA and PERSONA holders are built differently, so the row type decides the holder.
        override fun getItemViewType(position: Int): Int =
            if (filas[position] is FilaFamilia.Raya) RAYA else PERSONA

        override fun onCreateViewHolder(parent: ViewGroup, tipo: Int): RecyclerView.ViewHolder =
            if (tipo == RAYA) HolderRaya(crearRaya()) else HolderPersona(crearPersona())

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, posicion: Int) {
            val fila = filas[posicion]
            // A raya has no data to bind, so its holder is left as built.
            if (h is HolderPersona && fila is FilaFamilia.De) h.poner(fila.persona, fila.puesto)
        }
    }

    init {
        vista = object : RecyclerView(contexto) {
            // Se mide con todo el alto que pidan sus filas.
            override fun onMeasure(ancho: Int, alto: Int) {
                // MeasureSpec keeps the mode in the top two bits, so a size must fit in the lower
                // 30. Shifting MAX_VALUE right by 2 keeps it in range while leaving the height
                // unbounded, so every row is laid out and the outer ScrollView does the scrolling.
                super.onMeasure(ancho, MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
            }
        }.apply {
            layoutManager = object : LinearLayoutManager(contexto) {
                // No se desplaza sola: lo hace el ScrollView de fuera.
                override fun canScrollVertically() = false
            }
            isNestedScrollingEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // Sin animación de cambio al volver a pintar una fila.
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        }
        vista.adapter = adaptador
        ayudante.attachToRecyclerView(vista)
    }

    fun poner(a: Agenda) {
        agenda = a
        filas = ArrayList(FilasFamilia.de(a))
        // Un formulario pegado a una persona que ya no está no abre nada.
        if (editando != null && a.personas.none { it.id == editando }) editando = null
        vista.adapter?.notifyDataSetChanged()
    }

    /** Si se está arrastrando una fila o editando una persona. */
    val ocupada: Boolean get() = inicio != -1 || editando != null

    private fun arrastrar(h: RecyclerView.ViewHolder) {
        // Without this, the outer ScrollView could take the finger's movement as its own scroll
        // and steal the drag.
        desliza.requestDisallowInterceptTouchEvent(true)
        ayudante.startDrag(h)
    }

    private inner class HolderPersona(v: View) : RecyclerView.ViewHolder(v) {
        val raiz = v as LinearLayout
        /**
         * These tags must match the ones set in crearPersona. A missing tag yields null here,
         * which a non-null TextView field cannot hold.
         */
        val puesto: TextView = raiz.findViewWithTag("puesto")
        val cara: TextView = raiz.findViewWithTag("cara")
        val quien: TextView = raiz.findViewWithTag("quien")
        val telefono: TextView = raiz.findViewWithTag("telefono")
        val falla: LinearLayout = raiz.findViewWithTag("falla")
        val fallaTexto: TextView = raiz.findViewWithTag("fallaTexto")
        val invitar: TextView = raiz.findViewWithTag("invitar")
        val asa: Asa = raiz.findViewWithTag("asa")
        val abierta: LinearLayout = raiz.findViewWithTag("abierta")
        var persona: Persona? = null

        init {
            // Se arrastra agarrándola del asa. No de cualquier parte: sobre el
            // fondo se toca para editar.
            asa.alEmpezar { arrastrar(this@HolderPersona) }

            raiz.setOnClickListener {
                val p = persona ?: return@setOnClickListener
                // Only one form is open at a time. Tapping the open row closes it, and tapping
                // another row moves the form there.
                editando = if (editando == p.id) null else p.id
                // Every row is rebound so the form that was open elsewhere also closes.
                adaptador.notifyDataSetChanged()
            }
            invitar.setOnClickListener { persona?.let { alInvitar(it) } }
        }

        fun levantar(si: Boolean) {
            // Otro fondo mientras se arrastra.
            raiz.setBackgroundResource(
                if (si) R.drawable.tarjeta_fila_levantada else R.drawable.tarjeta_fila)
        }

        fun poner(p: Persona, n: Int) {
            persona = p
            levantar(false)
            // Zero or less shows no number. INVISIBLE keeps the circle's space so the faces still
            // line up.
            puesto.text = if (n > 0) "$n" else ""
            puesto.visibility = if (n > 0) View.VISIBLE else View.INVISIBLE

            // A blank name would give the face nothing to show, so "?" is used instead.
            Cara.poner(contexto, cara, p.nombre.ifBlank { "?" })

            val linea = SpannableStringBuilder(p.nombre)
            linea.setSpan(StyleSpan(Typeface.BOLD), 0, linea.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Tras el nombre, el parentesco, más pequeño y suave.
            val rol = Textos.parentescoFila(p.parentesco, esTu(p))
            if (rol.isNotEmpty()) {
                val ini = linea.length
                linea.append(rol)
                // The second argument makes 17 a size in dip, smaller than the 21 sp of the name.
                linea.setSpan(AbsoluteSizeSpan(17, true), ini, linea.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                linea.setSpan(ForegroundColorSpan(contexto.getColor(R.color.texto_suave)),
                    ini, linea.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            quien.text = linea
            telefono.text = Telefonos.paraVer(p.telefono)

            // The warning shows only for a person with no miembro.
            falla.visibility = if (p.miembro == null) View.VISIBLE else View.GONE
            fallaTexto.text = Textos.fallaSinApp(n > 0)

            // El formulario abierto es el de esta. La vista se recicla, así
            // que los hijos de antes no pueden seguir pegados.
            abierta.removeAllViews()
            if (editando == p.id) {
                abierta.visibility = View.VISIBLE
                abierta.addView(formulario(
                    contexto, p,
                    "Guardar",
                    // Sin "Quitar" en la tuya.
                    if (esTu(p)) null else "Quitar",
                    // Se cierra solo si se guardó.
                    { n, par, tel ->
                        if (alGuardar(p.copy(nombre = n, parentesco = par, telefono = tel)))
                            editando = null
                        // Rows are rebound whether or not the save closed the form.
                        adaptador.notifyDataSetChanged()
                    },
                    { alQuitar(p) }
                ))
            } else {
                abierta.visibility = View.GONE
            }
        }
    }

    // La raya, que también se arrastra de su asa.
    private inner class HolderRaya(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The asa is the fourth child, index 3, of the row built in crearRaya. Changing that order
         * breaks this cast.
         */
        init {
            ((v as ViewGroup).getChildAt(3) as Asa)
                .alEmpezar { arrastrar(this@HolderRaya) }
        }
    }

    /**
     * The result is truncated. At density 2.625, 110 dp gives 288.75, which becomes 288 px.
     */
    private fun dp(n: Int) = (n * contexto.resources.displayMetrics.density).toInt()

    // --- La raya -----------------------------------------------------------

    /** La raya: punteada, con su texto y el asa. */
    private fun crearRaya(): View {
        val fila = LinearLayout(contexto).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            minimumHeight = dp(56)
        }
        fila.addView(Trazos(contexto), LinearLayout.LayoutParams(dp(16), dp(10)))
        val texto = TextView(contexto).apply {
            text = "Encima, los avisos de caída (caben 5)"
            setTextColor(contexto.getColor(R.color.acento))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also {
                it.marginStart = dp(10); it.marginEnd = dp(10)
            }
        }
        fila.addView(texto)
        fila.addView(Trazos(contexto), LinearLayout.LayoutParams(0, dp(10), 1f))
        // This must stay the fourth child, because HolderRaya finds it by index 3.
        fila.addView(Asa(contexto), LinearLayout.LayoutParams(dp(48), dp(48)))
        return fila
    }

    // --- Lo que se dibuja --------------------------------------------------

    private fun crearPersona(): View {
        val raiz = LinearLayout(contexto).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also {
                it.setMargins(0, dp(4), 0, dp(4))
            }
            setBackgroundResource(R.drawable.tarjeta_fila)
            setPadding(dp(12), dp(10), dp(6), dp(10))
            minimumHeight = dp(72)
        }

        val primera = LinearLayout(contexto).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        primera.addView(circulo(15f).apply { tag = "puesto"; setTextColor(contexto.getColor(R.color.sobre_acento)); setTypeface(typeface, Typeface.BOLD) },
            LinearLayout.LayoutParams(dp(32), dp(32)))
        primera.addView(circulo(20f).apply { tag = "cara"; setTextColor(Color.WHITE) },
            LinearLayout.LayoutParams(dp(48), dp(48)).also { it.marginStart = dp(10) })

        val columna = LinearLayout(contexto).apply { orientation = LinearLayout.VERTICAL }
        columna.addView(TextView(contexto).apply {
            tag = "quien"; setTextColor(contexto.getColor(R.color.texto))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        columna.addView(TextView(contexto).apply {
            tag = "telefono"; setTextColor(contexto.getColor(R.color.texto_suave))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also { it.topMargin = dp(4) })
        primera.addView(columna, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).also {
            it.marginStart = dp(10)
        })

        primera.addView(Asa(contexto).apply { tag = "asa" },
            LinearLayout.LayoutParams(dp(48), dp(48)))
        raiz.addView(primera)

        // El aviso de que falta la app, con el botón de invitar al lado.
        raiz.addView(LinearLayout(contexto).apply {
            tag = "falla"; orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(contexto).apply {
                tag = "fallaTexto"
                setTextColor(contexto.getColor(R.color.aviso))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(boton(contexto, "Invitar", 44, 16f).apply { tag = "invitar" },
                LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)).also { it.marginStart = dp(10); it.marginEnd = dp(6) })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dp(8); it.marginStart = dp(42) })

        // El formulario abierto, si toca.
        raiz.addView(LinearLayout(contexto).apply {
            tag = "abierta"; orientation = LinearLayout.VERTICAL; visibility = View.GONE
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dp(8); it.marginEnd = dp(6) })

        return raiz
    }

    private fun circulo(sp: Float) = TextView(contexto).apply {
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTypeface(typeface, Typeface.BOLD)
        // mutate gives each circle its own drawable state, so the tint is not shared with other
        // uses of the same resource.
        background = ContextCompat.getDrawable(contexto, R.drawable.circulo)!!.mutate().apply {
            DrawableCompat.setTint(this, contexto.getColor(R.color.acento))
        }
    }

    /** El asa de arrastre: seis puntos; al tocarla empieza el arrastre. */
    private class Asa(c: Context) : View(c) {

        private val lapiz = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c.getColor(R.color.texto_suave) }
        private var empezar: () -> Unit = { }

        init {
            // No hace clic: el arrastre empieza al bajar el dedo.
            setOnTouchListener { _, e ->
                if (e.actionMasked == MotionEvent.ACTION_DOWN) empezar()
                // Every touch on the asa is consumed, so it never reaches the row's click and
                // never opens the form.
                true
            }
        }

        fun alEmpezar(f: () -> Unit) { empezar = f }

        override fun onDraw(canvas: Canvas) {
            val d = resources.displayMetrics.density
            val cx = width / 2f
            val cy = height / 2f
            // Tres filas de dos puntos.
            for (y in floatArrayOf(-8f, 0f, 8f))
                for (x in floatArrayOf(-4f, 4f))
                    // Dots sit 8 dp apart horizontally and vertically with a 2.4 dp radius. At
                    // density 3 that is 24 px spacing and a 7.2 px radius.
                    canvas.drawCircle(cx + x * d, cy + y * d, 2.4f * d, lapiz)
        }
    }

    /** Trazos del ancho de la vista, para la raya (no meten imagen). */
    private class Trazos(c: Context) : View(c) {
        private val lapiz = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = c.getColor(R.color.acento)
            val d = c.resources.displayMetrics.density
            strokeWidth = 3f * d
            strokeCap = Paint.Cap.ROUND
            // 12 dp dashes with 7 dp gaps, scaled by density like the stroke width.
            pathEffect = DashPathEffect(floatArrayOf(12f * d, 7f * d), 0f)
        }
        override fun onDraw(canvas: Canvas) {
            canvas.drawLine(0f, height / 2f, width.toFloat(), height / 2f, lapiz)
        }
    }

    private companion object {
        const val RAYA = 1
        const val PERSONA = 0
        const val PASO_DP = 12
        /** Cuánto antes del borde del scroll padre empieza a desplazarse. */
        const val BORDE_DP = 110
    }
}
