/*
 * Stand-in for the house's server ("casa"), which relays between the family's phones, the tablet and FCM and
 * cannot be had here: plain HTTP on 127.0.0.1 at a free port, its state in memory, seeded with one house. It also
 * plays the tablet (the methods under "La tablet") and keeps the FCM data messages it would push, per token, for
 * the host's part to hand to MensajeroFcm. See README.md, "Stand-ins".
 */
package casa

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.taltabex.familia.datos.Enlace
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class ServidorCasa(
    val persona: String = "Rosario",
    val numero: String = "+34612345678",
    val cifras: String = "482913",
) {
    class Miembro(val id: Long, val clave: String, val nombre: String, var papel: String) {
        var fcm: String? = null
        var probado: String? = null
        val buzon = mutableListOf<Pair<Long, JSONObject>>()
    }

    class Invitacion(val ref: String, val nombre: String, val caduca: Instant) {
        var usada = false
    }

    /** Una videollamada: de un móvil a la tablet (llama != null) o de la tablet a la familia. */
    class Llamada(val id: Long, val llama: Long?, val canal: String) {
        var sonando = true
        var terminada = false
        var contesta: Long? = null
        val rechazos = mutableSetOf<Long>()
        var motor: RtcEngine? = null
    }

    /** Un mensaje de FCM: sus datos y cuándo se mandó. */
    class Fcm(val datos: Map<String, String>, val enviado: Long)

    private class Fallo(val codigo: Int, val palabra: String) : Exception(palabra)

    val miembros = mutableListOf<Miembro>()
    val invitaciones = mutableMapOf<String, Invitacion>()
    val llamadas = mutableListOf<Llamada>()
    /** Lo que cada móvil dijo que no despertaran: (miembro, video). */
    val noDesperto = mutableListOf<Pair<Long, Boolean>>()
    var agenda = JSONObject()
        .put("personas", JSONArray()
            .put(persona("hija0001", "Lucía", "hija", "+34600000001"))
            .put(persona("veci0002", "Paco", "vecino", "+34600000002")))
        .put("avisos", 1)
        .put("version", 1)
    var opciones: JSONObject = JSONObject().put("contestar_sola", true).put("decir_que_duerme", true)
    var conectada = true
    var desde: Instant = Instant.now()
    var duerme = false
    private var intentos = 0
    private var siguiente = 0L
    /** Lo que espera en el buzón de la tablet mientras no está conectada. */
    private val paraLaTablet = mutableListOf<JSONObject>()
    private val mensajes = mutableMapOf<String, MutableList<Fcm>>()
    private val azar = SecureRandom()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Lo que la app guarda como su servidor (Sesion.direccion). */
    val direccion: String get() = "http://127.0.0.1:${http.address.port}"

    fun arrancar(): ServidorCasa {
        http.createContext("/") { atender(it) }
        http.start()
        return this
    }

    fun parar() = http.stop(0)

    private fun persona(id: String, nombre: String, parentesco: String, telefono: String) =
        JSONObject().put("id", id).put("nombre", nombre).put("parentesco", parentesco).put("telefono", telefono)

    private fun copia(o: JSONObject) = JSONObject(o.toString())

    /** Lo que la tablet deja en el buzón de un miembro: su nombre y su número; a quien administra, también la copia. */
    private fun datosPara(m: Miembro): JSONObject {
        val datos = JSONObject().put("persona", persona).put("numero", numero)
        if (m.papel == "admin") datos.put("agenda", copia(agenda)).put("opciones", copia(opciones))
        return datos
    }

    private fun azar(n: Int) = buildString { repeat(n) { append("abcdefghijkmnpqrstuvwxyz23456789"[azar.nextInt(32)]) } }

    private fun nuevoId() = ++siguiente

    // --- HTTP ------------------------------------------------------------------

    private fun atender(x: HttpExchange) {
        val (codigo, cuerpo) = try {
            val texto = x.requestBody.readBytes().toString(Charsets.UTF_8)
            val pedido = if (texto.isBlank()) JSONObject() else JSONTokener(texto).nextValue() as JSONObject
            synchronized(this) { 200 to rutas(x.requestMethod, x.requestURI.path, x.requestHeaders.getFirst("Authorization"), pedido) }
        } catch (f: Fallo) {
            f.codigo to JSONObject().put("error", f.palabra)
        } catch (e: JSONException) {
            400 to JSONObject().put("error", "peticion")
        }
        val bytes = cuerpo.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(codigo, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun rutas(metodo: String, ruta: String, autorizacion: String?, p: JSONObject): Any {
        if (metodo == "POST" && ruta == "/v1/alta") return alta(p)
        val yo = miembros.firstOrNull { "Bearer ${it.clave}" == autorizacion } ?: throw Fallo(401, "no_autorizado")
        val partes = ruta.removePrefix("/v1/").split('/')
        return when {
            metodo == "POST" && ruta == "/v1/fcm" -> {
                yo.fcm = p.getString("token")
                if (yo.buzon.isNotEmpty()) mandar(p.getString("token"), "k" to "buzon")
                JSONObject()
            }
            metodo == "GET" && ruta == "/v1/casa" -> casa(yo)
            metodo == "GET" && ruta == "/v1/buzon" ->
                JSONArray(yo.buzon.map { (id, datos) -> JSONObject().put("id", id).put("datos", datos) })
            metodo == "DELETE" && partes[0] == "buzon" && partes.size == 2 -> {
                if (!yo.buzon.removeIf { it.first == partes[1].toLongOrNull() }) throw Fallo(404, "no_existe")
                JSONObject()
            }
            metodo == "POST" && ruta == "/v1/buzon" -> { admin(yo); JSONObject().put("id", alaTablet(p.getJSONObject("datos"))) }
            metodo == "POST" && ruta == "/v1/invitaciones" -> { admin(yo); invitar(p.getString("ref"), p.getString("nombre")) }
            metodo == "POST" && ruta == "/v1/papel" -> { admin(yo); pasarPapel(yo, p.getLong("miembro")); JSONObject() }
            metodo == "DELETE" && partes[0] == "miembros" && partes.size == 2 -> {
                admin(yo)
                if (!miembros.removeIf { it.id == partes[1].toLongOrNull() }) throw Fallo(404, "no_existe")
                JSONObject()
            }
            metodo == "POST" && ruta == "/v1/prueba" -> {
                val token = yo.fcm ?: throw Fallo(409, "sin_token")
                mandar(token, "k" to "prueba")
                JSONObject()
            }
            metodo == "POST" && ruta == "/v1/prueba/llegada" -> { yo.probado = Instant.now().toString(); JSONObject() }
            metodo == "POST" && ruta == "/v1/llamadas" -> videollamar(yo, p.optBoolean("insistir"))
            metodo == "POST" && partes[0] == "llamadas" && partes.size == 3 -> enLlamada(yo, partes[1].toLongOrNull(), partes[2])
            metodo == "POST" && ruta == "/v1/no_desperto" -> { noDesperto += yo.id to p.getBoolean("video"); JSONObject() }
            else -> throw Fallo(404, "no_existe")
        }
    }

    private fun admin(m: Miembro) {
        if (m.papel != "admin") throw Fallo(403, "prohibido")
    }

    private fun alta(p: JSONObject): JSONObject {
        val token = p.optString("token").ifEmpty { null }
        val inv = if (token != null) {
            val i = invitaciones[token] ?: throw Fallo(404, "no_existe")
            if (i.usada) throw Fallo(409, "usado")
            if (Instant.now().isAfter(i.caduca)) throw Fallo(410, "caducado")
            i
        } else {
            if (intentos >= 5) throw Fallo(429, "bloqueado")
            if (p.optString("cifras") != cifras) { intentos++; throw Fallo(404, "codigo") }
            null
        }
        inv?.usada = true
        val m = Miembro(nuevoId(), azar(32), inv?.nombre ?: "", if (miembros.isEmpty()) "admin" else "familiar")
        miembros += m
        alBuzon(m, datosPara(m))
        if (inv != null) {
            // La persona invitada de la agenda ya tiene la app.
            val personas = agenda.getJSONArray("personas")
            for (i in 0 until personas.length()) {
                if (personas.getJSONObject(i).getString("id") == inv.ref) personas.getJSONObject(i).put("miembro", m.id)
            }
            agenda.put("version", agenda.getInt("version") + 1)
            miembros.filter { it.papel == "admin" }.forEach { alBuzon(it, JSONObject().put("agenda", copia(agenda))) }
        }
        return JSONObject().put("clave", m.clave).put("miembro", m.id).put("nombre", m.nombre).put("papel", m.papel)
    }

    private fun casa(yo: Miembro): JSONObject {
        val tablet = JSONObject().put("conectada", conectada)
        if (!conectada) tablet.put("desde", desde.toString())
        return JSONObject()
            .put("papel", yo.papel)
            .put("tablet", tablet)
            .put("duerme", duerme)
            .apply { yo.probado?.let { put("probado", it) } }
            .put("miembros", JSONArray(miembros.map {
                JSONObject().put("id", it.id).put("nombre", it.nombre).put("papel", it.papel).put("recibe", it.fcm != null)
            }))
    }

    private fun alaTablet(datos: JSONObject): Long {
        if (conectada) recibirEnLaTablet(datos) else paraLaTablet += datos
        return nuevoId()
    }

    /** La tablet toma una agenda que sale de la suya y las opciones. */
    private fun recibirEnLaTablet(datos: JSONObject) {
        datos.optJSONObject("agenda")?.let { if (datos.optInt("base", -1) == agenda.getInt("version")) agenda = it }
        datos.optJSONObject("opciones")?.let { opciones = it }
    }

    private fun invitar(ref: String, nombre: String): JSONObject {
        val token = azar(16)
        val inv = Invitacion(ref, nombre, Instant.now().plus(Duration.ofDays(7)))
        invitaciones[token] = inv
        return JSONObject().put("enlace", Enlace.DIRECCION + "/i/" + token).put("caduca", inv.caduca.toString())
    }

    private fun pasarPapel(yo: Miembro, id: Long) {
        val otro = miembros.firstOrNull { it.id == id } ?: throw Fallo(404, "no_existe")
        yo.papel = otro.papel
        otro.papel = "admin"
        alBuzon(otro, JSONObject().put("agenda", copia(agenda)).put("opciones", copia(opciones)))
    }

    /** Each call has a channel of its own, with a name nobody can guess. */
    private fun nuevaLlamada(llama: Long?): Llamada {
        val id = nuevoId()
        return Llamada(id, llama, "casa-$id-${azar(12)}")
    }

    private fun enMarcha() = llamadas.any { !it.terminada }

    private fun videollamar(yo: Miembro, insistir: Boolean): JSONObject {
        if (!conectada) throw Fallo(409, "tablet_desconectada")
        if (enMarcha()) throw Fallo(409, "ocupada")
        if (duerme && !insistir) return JSONObject().put("duerme", true)
        val l = nuevaLlamada(yo.id)
        llamadas += l
        return JSONObject().put("id", l.id).put("agora", agora(l, yo.id))
    }

    private fun agora(l: Llamada, miembro: Long) = JSONObject()
        .put("app_id", "casa").put("canal", l.canal).put("token", azar(24)).put("uid", (100 + miembro).toInt())

    private fun enLlamada(yo: Miembro, id: Long?, accion: String): JSONObject {
        val l = llamadas.firstOrNull { it.id == id && !it.terminada } ?: throw Fallo(404, "no_existe")
        return when (accion) {
            "contestar" -> {
                if (l.llama != null || !l.sonando) throw Fallo(409, "ocupada")
                l.sonando = false
                l.contesta = yo.id
                aLaFamilia(l, "cancelada") { it.id != yo.id }
                JSONObject().put("agora", agora(l, yo.id))
            }
            "rechazar" -> { l.rechazos += yo.id; JSONObject() }
            "colgar" -> {
                // Si aún sonaba en otros móviles, deja de sonar en ellos.
                val sonaba = l.llama == null && l.sonando
                terminar(l)
                if (sonaba) aLaFamilia(l, "colgada") { it.id != yo.id }
                JSONObject()
            }
            "renovar" -> JSONObject().put("agora", agora(l, yo.id))
            else -> throw Fallo(404, "no_existe")
        }
    }

    private fun terminar(l: Llamada) {
        l.terminada = true
        l.sonando = false
        l.motor?.leaveChannel()
        l.motor = null
    }

    /** Un mensaje de la llamada a cada móvil de la familia con token que cumpla [a]. */
    private fun aLaFamilia(l: Llamada, k: String, a: (Miembro) -> Boolean = { true }) =
        miembros.filter(a).forEach { m -> m.fcm?.let { mandar(it, "k" to k, "llamada" to l.id.toString()) } }

    /** Deja [datos] en el buzón de [m] y, si tiene token, le avisa con "buzon". */
    private fun alBuzon(m: Miembro, datos: JSONObject) {
        m.buzon += nuevoId() to datos
        m.fcm?.let { mandar(it, "k" to "buzon") }
    }

    private fun mandar(token: String, vararg datos: Pair<String, String>) {
        mensajes.getOrPut(token) { mutableListOf() } += Fcm(mapOf(*datos), System.currentTimeMillis())
    }

    /** Se lleva los mensajes de FCM que esperan a ese token, por orden. */
    @Synchronized
    fun mensajesPara(token: String): List<Fcm> = mensajes.remove(token).orEmpty()

    // --- La tablet ---------------------------------------------------------------

    /** La tablet entra en el canal de la llamada con su uid. */
    private fun entrarEnCanal(l: Llamada) {
        val motor = RtcEngine.create(RtcEngineConfig().apply {
            mAppId = "casa"
            mEventHandler = object : IRtcEngineEventHandler() {}
        })
        l.motor = motor
        motor.joinChannel(azar(24), l.canal, UID_TABLET, ChannelMediaOptions())
    }

    /** La tablet videollama a la familia: suena en cada móvil con token. */
    @Synchronized
    fun llamarALaFamilia(): Long {
        val l = nuevaLlamada(null)
        llamadas += l
        entrarEnCanal(l)
        aLaFamilia(l, "entra")
        return l.id
    }

    /** Nadie contestó: la llamada se da por perdida. */
    @Synchronized
    fun rendirse(id: Long) {
        val l = llamadas.first { it.id == id }
        terminar(l)
        aLaFamilia(l, "perdida")
    }

    /** La tablet contesta la videollamada de un móvil. */
    @Synchronized
    fun contestar(id: Long) {
        val l = llamadas.first { it.id == id && it.sonando }
        l.sonando = false
        entrarEnCanal(l)
    }

    /** La tablet no contesta la videollamada de un móvil. */
    @Synchronized
    fun rechazar(id: Long) {
        val l = llamadas.first { it.id == id && it.sonando }
        terminar(l)
        aLaFamilia(l, "rechazada") { it.id == l.llama }
    }

    /** La tablet cuelga. */
    @Synchronized
    fun colgar(id: Long) {
        val l = llamadas.first { it.id == id && !it.terminada }
        val sonaba = l.llama == null && l.sonando
        terminar(l)
        aLaFamilia(l, "colgada") { sonaba || it.id == l.llama || it.id == l.contesta }
    }

    @Synchronized
    fun desconectar() {
        conectada = false
        desde = Instant.now()
    }

    @Synchronized
    fun conectar() {
        conectada = true
        desde = Instant.now()
        paraLaTablet.forEach(::recibirEnLaTablet)
        paraLaTablet.clear()
    }

    /** La tablet manda sus datos al buzón de cada miembro; la agenda y las opciones, solo a quien administra. */
    @Synchronized
    fun mandarDatos() {
        for (m in miembros) alBuzon(m, datosPara(m))
    }

    companion object {
        const val UID_TABLET = 1
    }
}
