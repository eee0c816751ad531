package com.taltabex.familia.ui

import com.taltabex.familia.datos.Motivo
import com.taltabex.familia.llamada.Linea
import java.text.Normalizer
import java.util.Locale

/**
 * Los textos que la app de la familia enseña en pantalla.
 */
object Textos {

    // ─── Carmela ─────────────────────────────────────────────────────────────────────────────────

    fun pregunta(persona: String?): String =
        "Soy Carmela. ${ella(persona)} está durmiendo. ¿Quieres llamarla igualmente?"

    /**
     * hora must already be formatted, for example by hora(), because it is inserted as given
     * rather than converted from a timestamp.
     */
    fun llamaste(hora: String, persona: String?): String =
        "Llamaste a las $hora y ${ella(persona)} dormía. Carmela se lo dirá cuando se despierte."

    const val ABRIR_AJUSTES = "Abrir los ajustes"

    fun enLlamadaCon(persona: String?): String = "En llamada con ${ella(persona)}"
    /**
     * noPuede and noContesta also serve fin, for the RECHAZADA and SIN_RESPUESTA endings.
     */
    fun noPuede(persona: String?): String = "${ella(persona)} no puede ahora."
    fun noContesta(persona: String?): String = "${ella(persona)} no contesta."

    /**
     * The when covers every Linea.Fin value. COLGADA is the only one that gives null, so an
     * ordinary hang-up produces no text. The FALLO text is a literal with the same wording as
     * LLAMADA_CORTADA.
     */
    fun fin(fin: Linea.Fin, persona: String?): String? = when (fin) {
        Linea.Fin.RECHAZADA -> noPuede(persona)
        Linea.Fin.SIN_RESPUESTA -> noContesta(persona)
        Linea.Fin.FALLO -> "La llamada se ha cortado."
        Linea.Fin.COLGADA -> null
    }

    /**
     * Formats epoch milliseconds as 24-hour "HH:mm" in the given zone. For example, momento 0 with
     * UTC gives "00:00".
     */
    fun hora(momento: Long, zona: java.time.ZoneId): String =
        java.time.format.DateTimeFormatter.ofPattern("HH:mm")
            .format(java.time.Instant.ofEpochMilli(momento).atZone(zona))

    /** Cuánto lleva sin conectarse; nada si son menos de 3 minutos. */
    fun sinConexion(desde: Long, ahora: Long): String? {
        // s is a difference in milliseconds. If desde is later than ahora, s is negative and falls
        // into the early null return.
        val s = ahora - desde
        // 3 * 60_000L is the same as 3 * MINUTO. Because anything below three minutes returns
        // here, the minutes branch always shows at least 3 and never needs a singular form.
        if (s < 3 * 60_000L) return null
        val cuanto = when {
            // Integer division truncates at every unit. 25 minutes (1,500,000 ms) gives "25
            // minutos". 90 minutes is below 24 * HORA, so it gives 5,400,000 / 3,600,000 = 1 and
            // the singular "1 hora". 48 hours gives "2 días".
            s < 60 * MINUTO -> "${s / MINUTO} minutos"
            s < 24 * HORA -> { val h = s / HORA; if (h == 1L) "1 hora" else "$h horas" }
            else -> { val d = s / (24 * HORA); if (d == 1L) "1 día" else "$d días" }
        }
        return "La tablet lleva $cuanto sin conexión."
    }

    /**
     * MINUTO and HORA are compile-time constants, so sinConexion can use them even though they are
     * declared below it. HORA works out to 3,600,000 ms.
     */
    private const val MINUTO = 60_000L
    private const val HORA = 60 * MINUTO

    /** Un tiempo en milisegundos como "m:ss", o "h:mm:ss" si pasa de una hora. */
    fun tiempo(ms: Long): String {
        // A negative ms is clamped to 0 and gives "0:00". tiempo(252_000) gives s = 252, h = 0, m
        // = 4, seg = 12, so "4:12". 3,725,000 ms gives "1:02:05". Minutes are zero-padded only
        // when there is an hour part.
        val s = (ms.coerceAtLeast(0)) / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val seg = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, seg) else "%d:%02d".format(m, seg)
    }

    // ─── La tarjeta de la casa ──────────────────────────────────────────────────────────────────

    /** "Avisos de casa", o "Avisos de casa · Carmela". */
    fun marca(persona: String?): String =
        if (persona.isNullOrBlank()) MARCA else "$MARCA · ${persona.trim()}"

    /**
     * marca uses MARCA before this line, which a const allows. marca trims the name and treats a
     * blank one as missing.
     */
    const val MARCA = "Avisos de casa"

    // ─── La invitación, vista desde el lado que la manda ────────────────────────────────────────

    /** El mensaje de la invitación con su enlace. El nombre de ella y el de quien invita van
     *  en el #fragmento del enlace. */
    fun invitacion(invita: String?, persona: String?, enlace: String): String {
        // The inviter and the elder are each trimmed, and an empty result becomes null so it is
        // left out of the link fragment.
        val quien = invita?.trim()?.takeIf { it.isNotEmpty() }
        val a = persona?.trim()?.takeIf { it.isNotEmpty() }
        // p goes before a, and the two are joined with "&". If both are missing there is no "#" at
        // all. With invita "Ana" and persona "José Luis", cola is "#p=Jos%C3%A9%20Luis&a=Ana".
        val cola = listOfNotNull(a?.let { "p=${codificar(it)}" }, quien?.let { "a=${codificar(it)}" })
            .joinToString("&").let { if (it.isEmpty()) "" else "#$it" }
        // Without an inviter the sentence switches to the impersonal "Te invitan". The house name
        // comes from nombre, so it falls back to "la tablet".
        val quienInvita = if (quien != null) "$quien te invita" else "Te invitan"
        val explica = "para llamarla y videollamarla desde tu móvil"
        return "$quienInvita a la casa de ${nombre(persona)}, $explica. " +
            "Toca aquí para instalar la app: ${enlace.substringBefore('#')}$cola"
    }

    /**
     * URLEncoder encodes as for HTML forms and turns a space into '+'. A real '+' is already
     * written as %2B, so this replace only changes spaces, which become %20.
     */
    private fun codificar(t: String): String = java.net.URLEncoder.encode(t, "UTF-8").replace("+", "%20")

    fun casaDe(persona: String?): String = "Casa de ${ella(persona)}"

    const val CAMBIO_SIN_CONEXION = "La tablet lo recibirá al conectarse."

    // ─── La prueba de que suena ─────────────────────────────────────────────────────────────────

    const val BOTON_PRUEBA = "Que suene la prueba"
    const val PRUEBA_ENVIADA = "Ya va de camino. Te sonará enseguida."
    const val SIN_NOMBRE = "Sin nombre"

    /**
     * The fallback here comes from nombre ("la tablet"), not from ella ("Ella").
     */
    fun pruebaExplicacion(persona: String?): String =
        "Te sonará una llamada de prueba, para que oigas cómo suena cuando ${nombre(persona)} te videollame."

    // ─── La pantalla de los avisos ───────────────────────────────────────────────────────────────

    const val INVITAR = "Invitar"
    const val FAMILIA_Y_OPCIONES = "Familia y opciones"
    const val RAYA = "Encima, los avisos de caída (caben 5)"
    const val AYUDA_AVISOS_NEGRITA = "Avisos de caída:"
    const val AYUDA_AVISOS = " a los de encima de la raya, por ese orden. " +
        "Para cambiarlo, arrastra desde los puntos. Toca a alguien para cambiar sus datos."

    // ─── La lista de la familia ─────────────────────────────────────────────────────────────

    /** Lo que va tras el nombre: " · hija (tú)". Si no hay parentesco, solo " · tú". */
    fun parentescoFila(parentesco: String, tu: Boolean): String {
        val p = parentesco.trim()
        val t = if (tu) " (tú)" else ""
        return if (p.isEmpty()) { if (tu) " · tú" else "" } else " · $p$t"
    }

    fun fallaSinApp(conAvisos: Boolean): String =
        if (conAvisos) "No tiene la app: sin avisos ni videollamadas." else "No tiene la app: sin videollamadas."

    // ─── Las opciones ────────────────────────────────────────────────────────────────────────────

    const val OPCION_CONTESTAR = "Contestar sola las llamadas de voz"
    const val OPCION_DUERME_TEXTO =
        "Si el dispositivo de monitorización ve que duerme en su habitación, Carmela os lo dice antes de llamar y pregunta si queréis que suene."

    fun opcionDuerme(persona: String?): String = "Decir a la familia que ${ella(persona)} duerme"

    fun opcionContestarTexto(persona: String?): String =
        "Solo las de la agenda: la tablet dice quién llama y, si ${ella(persona)} no dice nada, " +
            "contesta a los 10 segundos. El vídeo, nunca."

    /**
     * El cambio no ha llegado a la tablet: solo cuando se sabe que no está conectada.
     */
    fun cambioSinConexion(conectada: Boolean?): String? =
        if (conectada == false) CAMBIO_SIN_CONEXION else null

    fun invitarA(nombre: String): String = "Invitar a $nombre"

    const val COLGAR = "Colgar"
    const val LLAMANDO = "Llamando…"
    const val LLAMAR = "Llamar"
    const val VIDEOLLAMAR = "Videollamar"
    const val QUITAR = "Quitar"
    const val SI_QUE_SUENE = "Sí, que suene"
    const val NO_YA_LLAMARE = "No, ya llamaré"
    const val CANCELAR = "Cancelar"
    const val GUARDAR = "Guardar"
    const val PASAR = "Pasar"
    const val CAMPO_CIFRAS = "Las cifras que ves en la tablet"
    const val BOTON_ENTRAR = "Entrar"
    const val BOTON_REINTENTAR = "Probar otra vez"
    const val CAMPO_NOMBRE = "Nombre"
    const val CAMPO_PARENTESCO = "Parentesco (hija, vecino…)"
    const val CAMPO_TELEFONO = "Teléfono"
    const val MAS_INVITAR = "+ Invitar a alguien"
    const val NADIE_MAS = "Todavía no hay nadie más con la app en la casa."
    const val NUEVA_PERSONA = "Invitar a alguien"
    const val FAMILIA = "Familia"
    const val OPCIONES = "Opciones"
    const val CARMELA = "Carmela"

    const val TABLET_SIN_CONEXION = "La tablet no está conectada ahora."

    const val SIN_COPIA = "Todavía no tenemos la familia. La tablet la manda cuando se conecta."

    const val NO_VALE = "No se ha podido guardar. Revisa el nombre y el número, y que no esté ya en la familia."
    const val PASAR_A_OTRA = "Pasar a otra persona"

    const val SIN_NUMERO = "Todavía no tenemos el número de la tablet."

    const val LLAMADA_CORTADA = "La llamada se ha cortado."
    const val SIN_MICROFONO =
        "Para videollamar, permite el micrófono en los ajustes del móvil."

    /** Los pasos para dar los permisos. */
    val pasos: List<Paso> = listOf(
        Paso(
            "Notificaciones",
            "para que te suenen sus videollamadas",
            "Permitir notificaciones",
        ),
        Paso(
            "Micrófono y cámara",
            "para que os oigáis y os veáis",
            "Permitir micrófono y cámara",
        ),
        Paso(
            "Que pueda sonar como una llamada",
            "también con el móvil bloqueado",
            "Permitir que suene",
        ),
    )

    class Paso(val titulo: String, val detalle: String, val boton: String)

    /**
     * A null or unrecognised parentesco gives the neutral wording "Quien administra".
     */
    fun tituloAdmin(parentesco: String?): String = when (genero(parentesco)) {
        Genero.MUJER -> "La administradora"
        Genero.HOMBRE -> "El administrador"
        Genero.NEUTRO -> "Quien administra"
    }

    fun explicacionAdmin(parentesco: String?): String = when (genero(parentesco)) {
        Genero.MUJER -> "Eres tú. Solo puede haber una, y puedes pasárselo a otra persona de la familia."
        Genero.HOMBRE -> "Eres tú. Solo puede haber uno, y puedes pasárselo a otra persona de la familia."
        Genero.NEUTRO -> "Eres tú. Solo puede haber una persona que administre, y puedes pasárselo a otra persona de la familia."
    }

    enum class Genero { MUJER, HOMBRE, NEUTRO }

    /**
     * The words are stored lowercase and without accents ("tia", "cunada") to match what sinTildes
     * produces. Only a whole exact match counts, so "hija mayor" stays NEUTRO.
     */
    private val DE_MUJER = setOf("hija", "nieta", "hermana", "sobrina", "prima", "madre", "tia", "abuela", "nuera", "cunada", "vecina", "amiga")
    private val DE_HOMBRE = setOf("hijo", "nieto", "hermano", "sobrino", "primo", "padre", "tio", "abuelo", "yerno", "cunado", "vecino", "amigo")

    /** En minúsculas, sin tildes, y solo letras y cifras separadas por un espacio. */
    private fun sinTildes(t: String): String =
        Normalizer.normalize(t.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
            .map { if (it.isLetterOrDigit()) it else ' ' }
            .joinToString("")
            .split(' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /**
     * El género según el parentesco; si no se reconoce, neutro.
     */
    fun genero(parentesco: String?): Genero {
        // A null parentesco returns NEUTRO straight from the elvis. Otherwise NFD splits off the
        // accents and the mark filter removes them, so "Tía" becomes "tia" and "Cuñada" becomes
        // "cunada". Other symbols turn into spaces and runs of spaces collapse, so " Hija! "
        // becomes "hija".
        val p = sinTildes(parentesco ?: return Genero.NEUTRO)
        return when {
            // The two sets share no word, so the order of these checks does not change the result.
            p in DE_MUJER -> Genero.MUJER
            p in DE_HOMBRE -> Genero.HOMBRE
            else -> Genero.NEUTRO
        }
    }

    /**
     * The longer warning about losing notices and calls is shown only when the person has the app.
     */
    fun confirmarQuitar(nombre: String, conApp: Boolean): String =
        if (conApp) "¿Quitar a $nombre de la familia? Dejará de recibir avisos y de poder llamar y videollamar."
        else "¿Quitar a $nombre de la familia?"

    fun confirmarPasar(nombre: String): String =
        "¿Pasar la administración a $nombre? Tú dejarás de poder cambiar la familia y las opciones."

    /**
     * Todos los textos de la pantalla de administrar, con ejemplos.
     */
    fun todosLosDeAdministrar(persona: String?): List<String> = listOf(
        "Familia", "Opciones", RAYA, "Invitar", "+ Invitar a alguien", PASAR_A_OTRA,
        AYUDA_AVISOS_NEGRITA + AYUDA_AVISOS, OPCION_CONTESTAR, OPCION_DUERME_TEXTO, CAMBIO_SIN_CONEXION, SIN_COPIA, NO_VALE, NADIE_MAS,
        GUARDAR, QUITAR, CANCELAR, PASAR,
        CAMPO_NOMBRE, CAMPO_PARENTESCO, CAMPO_TELEFONO,
        "Invitar a alguien", SIN_NOMBRE,
        casaDe(persona),
        opcionContestarTexto(persona),
        opcionDuerme(persona),
        invitarA("Pepe"),
        parentescoFila("hija", tu = true),
        fallaSinApp(conAvisos = true),
        fallaSinApp(conAvisos = false),
        invitacion("Ana", persona, "https://casa.example/i/K7Q2"),
        invitacion(null, persona, "https://casa.example/i/K7Q2"),
        tituloAdmin("hija"), tituloAdmin("hijo"), tituloAdmin(null),
        explicacionAdmin("hija"), explicacionAdmin("hijo"), explicacionAdmin(null),
        confirmarQuitar("Luis", conApp = true),
        confirmarQuitar("Pepe", conApp = false),
        confirmarPasar("Luis"),
    )

    /** Todos los textos de la pantalla principal, con ejemplos. */
    fun todosLosDeLaPrincipal(persona: String?): List<String> = listOf(
        FAMILIA_Y_OPCIONES, LLAMAR, VIDEOLLAMAR, CARMELA, SI_QUE_SUENE, NO_YA_LLAMARE,
        COLGAR, LLAMANDO, TABLET_SIN_CONEXION, SIN_NUMERO, SIN_MICROFONO, LLAMADA_CORTADA,
        pregunta(persona), llamaste("23:20", persona), noPuede(persona), noContesta(persona),
        enLlamadaCon(persona),
        sinConexion(0, 25 * MINUTO)!!, sinConexion(0, 1 * HORA)!!,
        sinConexion(0, 2 * HORA)!!, sinConexion(0, 48 * HORA)!!,
        tiempo(252_000),
    )

    /**
     * Gathers the strings of the invitee's screens. The first seven entries are literal copies of
     * MARCA, BOTON_PRUEBA, CAMPO_CIFRAS, BOTON_ENTRAR, BOTON_REINTENTAR, PRUEBA_ENVIADA and
     * ABRIR_AJUSTES, not references to them, so editing one of those constants leaves this list as
     * it was. titulo is called twice to include both of its forms.
     */
    fun todos(persona: String?, invita: String?, nombre: String?): List<String> =
        listOf(
            "Avisos de casa",
            "Que suene la prueba",
            "Las cifras que ves en la tablet",
            "Entrar",
            "Probar otra vez",
            "Abrir los ajustes",
            "Ya va de camino. Te sonará enseguida.",
            marca(persona),
            titulo(invita, persona),
            titulo(null, persona),
            explicacion(persona),
            listo(nombre),
            pruebaExplicacion(persona),
        ) + pasos.flatMap { listOf(it.titulo, it.detalle, it.boton) }

    /**
     * titulo("Ana", null) gives "Ana te ha invitado a la casa de la tablet". A blank inviter gives
     * "Entra en la casa de …".
     */
    fun titulo(invita: String?, persona: String?): String {
        val quien = invita?.trim()?.takeIf { it.isNotEmpty() }
        val a = nombre(persona)
        return if (quien != null) "$quien te ha invitado a la casa de $a"
        else "Entra en la casa de $a"
    }

    /**
     * Only the first mention takes the name or its fallback. The closing "ella" is fixed text.
     */
    fun explicacion(persona: String?): String =
        "Desde este móvil podrás llamar y videollamar a ${nombre(persona)}, y te sonará cuando " +
            "ella te videollame."

    /**
     * A null or blank name gives just "Listo". Otherwise the name is trimmed before it is added.
     */
    fun listo(nombre: String?): String =
        if (nombre.isNullOrBlank()) "Listo" else "Listo, ${nombre.trim()}"

    /**
     * nombre and ella trim the name and treat blank as missing in the same way. They differ only
     * in the fallback: "la tablet" here and "Ella" below.
     */
    private fun nombre(persona: String?): String = persona?.trim()?.takeIf { it.isNotEmpty() } ?: "la tablet"

    fun ella(persona: String?): String = persona?.trim()?.takeIf { it.isNotEmpty() } ?: "Ella"

    /**
     * The when is an expression over every Motivo value with no else branch, so adding a value to
     * Motivo stops compilation here until it has a text. RESPUESTA_RARA and OTRO share one
     * message.
     */
    fun error(m: Motivo): String = when (m) {
        Motivo.SIN_RED -> "No hay conexión. Comprueba la red del móvil y prueba otra vez."
        Motivo.RESPUESTA_RARA, Motivo.OTRO -> "Algo ha fallado. Prueba otra vez dentro de un momento."
        Motivo.DIRECCION -> "La dirección de la casa no es válida."
        Motivo.NO_AUTORIZADO -> "Este móvil ya no tiene permiso en la casa. Pide una invitación nueva."
        Motivo.PROHIBIDO -> "Esto solo lo puede hacer quien administra la casa."
        Motivo.NO_EXISTE -> "No encontramos esa invitación. Mira que las cifras sean las de la tablet."
        Motivo.CADUCADO -> "Esta invitación ha caducado. Pide a quien te invitó que te mande otra."
        Motivo.USADO -> "Esta invitación ya se ha usado. Pide a quien te invitó que te mande otra."
        Motivo.BLOQUEADO -> "Demasiados intentos. Espera un rato y prueba otra vez."
        // This literal has the same wording as TABLET_SIN_CONEXION.
        Motivo.TABLET_DESCONECTADA -> "La tablet no está conectada ahora."
        Motivo.OCUPADA -> "Ahora hay otra llamada en marcha."
        Motivo.SIN_TOKEN -> "Todavía no recibimos avisos en este móvil. Espera un momento y prueba otra vez."
        Motivo.CONFLICTO -> "Ahora no se puede. Prueba otra vez dentro de un momento."
        Motivo.SIN_SERVICIO -> "El servicio de la casa no responde ahora. Prueba otra vez más tarde."
    }
}
