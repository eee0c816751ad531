package com.taltabex.familia.datos

import com.taltabex.familia.BuildConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.net.URI

/**
 * El cliente de la api. Habla JSON con el servidor y, cuando hace falta, pone la clave
 * en la cabecera `Authorization`.
 */
class Api(
    direccion: String,
    private val clave: String?,
    private val cliente: OkHttpClient,
    permitirLocal: Boolean = BuildConfig.DEBUG,
) {
    /**
     * La dirección del servidor, sin espacios ni barras finales. Null si no es aceptable:
     * entonces `llamar` falla con `DIRECCION` antes de tocar la red.
     */
    private val base: String? =
        direccion.trim().trimEnd('/').takeIf { direccionValida(it, permitirLocal) }

    private fun <T> llamar(
        metodo: String,
        ruta: String,
        cuerpo: JSONObject? = null,
        conClave: Boolean = true,
        lee: (Any?) -> T,
    ): Resultado<T> {
        // Sin dirección aceptable no hay adónde ir.
        val raiz = base ?: return Resultado.Fallo(Motivo.DIRECCION)
        // Sin clave no se va a la red: se para aquí con «no autorizado».
        if (conClave && clave.isNullOrEmpty()) return Resultado.Fallo(Motivo.NO_AUTORIZADO)

        val peticion = Request.Builder()
            .url(raiz + ruta)
            .method(metodo, when (metodo) {
                "GET", "DELETE" -> null
                else -> (cuerpo?.toString() ?: "{}").toRequestBody(JSON)
            })
            .apply { if (conClave) header("Authorization", "Bearer $clave") }
            .build()

        return try {
            // The response is closed by use when the block ends, so the body is read once as text
            // inside it; that read can also throw IOException, which is caught below.
            cliente.newCall(peticion).execute().use { r ->
                val texto = r.body?.string().orEmpty()
                if (r.isSuccessful) {
                    // Un cuerpo vacío llega a `lee` como null.
                    Resultado.Ok(lee(if (texto.isBlank()) null else JSONTokener(texto).nextValue()))
                } else {
                    // The status code travels with the failure, so callers can still tell codes
                    // apart that map to the same Motivo; a body that is not JSON just yields no
                    // error word.
                    Resultado.Fallo(motivoDe(r.code, errorDe(texto)), r.code)
                }
            }
        } catch (e: IOException) {
            Resultado.Fallo(Motivo.SIN_RED)
        } catch (e: JSONException) {
            // This also catches what lee throws on a missing or mistyped field (getString,
            // getLong, objeto), not only unparseable text.
            Resultado.Fallo(Motivo.RESPUESTA_RARA)
        } catch (e: ClassCastException) {
            // Una respuesta bien formada que no es la esperada: es una respuesta rara,
            // no un fallo de red.
            Resultado.Fallo(Motivo.RESPUESTA_RARA)
        }
    }

    /** El «error» de un JSON `{"error":…}`, o null si no lo hay. */
    private fun errorDe(texto: String): String? =
        try { (JSONTokener(texto).nextValue() as? JSONObject)?.optString("error") } catch (_: JSONException) { null }

    /**
     * El cuerpo de una respuesta que tiene que ser un OBJETO. Lanza si no lo es: se
     * rechaza como respuesta rara.
     */
    private fun objeto(v: Any?): JSONObject =
        v as? JSONObject ?: throw JSONException("no es un objeto")

    /** Una respuesta cuyo cuerpo no importa. No valida nada: ninguna forma lo tumba. */
    private fun sinCuerpo(@Suppress("UNUSED_PARAMETER") v: Any?) {}

    // --- alta -----------------------------------------------------------------

    /** El alta va sin clave: la respuesta da la clave Y el miembro. */
    fun alta(token: String? = null, cifras: String? = null): Resultado<Alta> {
        val cuerpo = JSONObject()
        // The token wins when both are given; with neither, "cifras" is sent as an empty string
        // and the server decides.
        if (token != null) cuerpo.put("token", token) else cuerpo.put("cifras", cifras ?: "")
        // Goes without a key, so it works before any key has been stored.
        return llamar("POST", "/v1/alta", cuerpo, conClave = false) { o ->
            val b = objeto(o)
            Alta(
                clave = b.getString("clave"),
                miembro = b.getLong("miembro"),
                nombre = b.optString("nombre"),
                papel = b.getString("papel"),
            )
        }
    }

    /** Comunica el token de FCM al servidor. */
    fun fcm(token: String): Resultado<Unit> =
        llamar("POST", "/v1/fcm", JSONObject().put("token", token), lee = ::sinCuerpo)

    // --- casa -----------------------------------------------------------------

    fun casa(): Resultado<Casa> = llamar("GET", "/v1/casa") { o ->
        val b = objeto(o)
        // The tablet object is required: if it is missing, the whole call fails as RESPUESTA_RARA.
        val t = b.getJSONObject("tablet")
        // With no "miembros" the list stays null, not empty, so callers can tell "not sent" apart
        // from "no members".
        val lista = b.optJSONArray("miembros")?.let { a ->
            (0 until a.length()).map { i ->
                val m = a.getJSONObject(i)
                MiembroCasa(
                    id = m.getLong("id"),
                    nombre = m.optString("nombre"),
                    papel = m.getString("papel"),
                    recibe = m.optBoolean("recibe"),
                )
            }
        }
        Casa(
            papel = b.getString("papel"),
            tabletConectada = t.optBoolean("conectada"),
            desde = t.optString("desde").takeIf { it.isNotEmpty() },
            duerme = if (b.isNull("duerme")) null else b.getBoolean("duerme"),
            probado = b.optString("probado").takeIf { it.isNotEmpty() },
            miembros = lista,
        )
    }

    // --- buzón ----------------------------------------------------------------

    fun buzon(): Resultado<List<ElementoBuzon>> = llamar("GET", "/v1/buzon") { v ->
        val a = v as? JSONArray ?: throw JSONException("no es una lista")
        (0 until a.length()).map { i ->
            ElementoBuzon(
                id = a.getJSONObject(i).getLong("id"),
                datos = a.getJSONObject(i).getJSONObject("datos"),
            )
        }
    }

    /**
     * Unlike quitar, a NO_EXISTE here stays a failure.
     */
    fun recogido(id: Long): Resultado<Unit> =
        llamar("DELETE", "/v1/buzon/$id", lee = ::sinCuerpo)

    /** `POST /v1/buzon`: deja unos datos en el buzón, con la clave, y devuelve su id. */
    fun alD40(datos: JSONObject): Resultado<Long> =
        llamar("POST", "/v1/buzon", JSONObject().put("datos", datos)) { o ->
            objeto(o).getLong("id")
        }

    // --- miembros y papeles ---------------------------------------------------

    fun invitar(ref: String, nombre: String): Resultado<InvitacionCreada> =
        llamar("POST", "/v1/invitaciones", JSONObject().put("ref", ref).put("nombre", nombre)) { o ->
            val b = objeto(o)
            InvitacionCreada(enlace = b.getString("enlace"), caduca = b.getString("caduca"))
        }

    /** Pasa el papel al miembro dado. */
    fun pasarPapel(miembro: Long): Resultado<Unit> =
        llamar("POST", "/v1/papel", JSONObject().put("miembro", miembro), lee = ::sinCuerpo)

    /** Da de baja a un miembro. OK también si ya no estaba. */
    fun quitar(miembro: Long): Resultado<Unit> =
        llamar("DELETE", "/v1/miembros/$miembro", lee = ::sinCuerpo).let { r ->
            // NO_EXISTE = ya no estaba: es el estado que se quería, no un fallo.
            if (r is Resultado.Fallo && r.motivo == Motivo.NO_EXISTE) Resultado.Ok(Unit) else r
        }

    // --- prueba ---------------------------------------------------------------

    /** `POST /v1/prueba`: pide al servidor el aviso de prueba. */
    fun prueba(): Resultado<Unit> =
        llamar("POST", "/v1/prueba", lee = ::sinCuerpo).let { r ->
            // Aquí un conflicto se da como SIN_TOKEN, conservando el código.
            if (r is Resultado.Fallo && r.motivo == Motivo.CONFLICTO)
                Resultado.Fallo(Motivo.SIN_TOKEN, r.codigo)
            else r
        }

    /** `POST /v1/prueba/llegada`: confirma la llegada de la prueba. */
    fun pruebaLlegada(): Resultado<Unit> =
        llamar("POST", "/v1/prueba/llegada", lee = ::sinCuerpo)

    // --- videollamada ---------------------------------------------------------

    /**
     * Empieza una videollamada. Si la respuesta dice que duerme, da `Llamada.Duerme`;
     * si no, `Llamada.Suena` con el id y los datos de Agora.
     */
    fun videollamar(insistir: Boolean): Resultado<Llamada> =
        llamar("POST", "/v1/llamadas", JSONObject().put("insistir", insistir)) { o ->
            val b = objeto(o)
            // optBoolean is false when "duerme" is missing, so then it rings, and "id" and "agora"
            // become required.
            if (b.optBoolean("duerme")) {
                Llamada.Duerme
            } else {
                Llamada.Suena(
                    id = b.getLong("id"),
                    agora = b.getJSONObject("agora"),
                )
            }
        }

    /** Contesta una llamada: devuelve los datos de Agora para entrar. */
    fun contestar(id: Long): Resultado<JSONObject> = agora("/v1/llamadas/$id/contestar")

    /** Rechaza una llamada. */
    fun rechazar(id: Long): Resultado<Unit> =
        llamar("POST", "/v1/llamadas/$id/rechazar", lee = ::sinCuerpo)

    /** Cuelga una llamada. */
    fun colgar(id: Long): Resultado<Unit> =
        llamar("POST", "/v1/llamadas/$id/colgar", lee = ::sinCuerpo)

    /** Renueva los datos de Agora de una llamada. */
    fun renovar(id: Long): Resultado<JSONObject> = agora("/v1/llamadas/$id/renovar")

    /** Extrae el `agora` del cuerpo, que es la forma de contestar y de renovar. */
    private fun agora(ruta: String): Resultado<JSONObject> =
        llamar("POST", ruta) { o -> objeto(o).getJSONObject("agora") }

    /** `POST /v1/no_desperto`, con `video` en el cuerpo. */
    fun noDesperto(video: Boolean): Resultado<Unit> =
        llamar("POST", "/v1/no_desperto", JSONObject().put("video", video), lee = ::sinCuerpo)

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * La dirección solo es aceptable si es HTTPS con host y SIN datos de cuenta. HTTP
         * solo vale con `permitirLocal`, hacia una dirección local y con puerto.
         */
        fun direccionValida(direccion: String, permitirLocal: Boolean): Boolean {
            // Any parse error counts as an invalid address, never as an exception for the caller.
            val uri = try { URI(direccion.trim()) } catch (e: Exception) { return false }
            // A string with no scheme, such as "servidor.es", parses as a relative URI with no
            // host and is refused here.
            val host = uri.host ?: return false
            // `usuario@host` lleva datos de cuenta: no se acepta.
            if (uri.userInfo != null) return false
            return when (uri.scheme?.lowercase()) {
                "https" -> true
                // HTTP solo con permitirLocal, hacia el propio aparato y con puerto.
                "http" -> permitirLocal && host in LOCALES && uri.port > 0
                else -> false
            }
        }

        // Exact string match: the same machine written any other way, such as "localhost", does
        // not count as local.
        private val LOCALES = setOf("10.0.2.2", "127.0.0.1")

        // The error word is checked before the status code, so a 409 carrying "ocupada" gives
        // OCUPADA, not CONFLICTO; an unknown or missing word falls through to the code.
        private fun motivoDe(codigo: Int, error: String?): Motivo {
            // Primero lo que la respuesta dice, que es más fino que el código solo.
            when (error) {
                "no_existe" -> return Motivo.NO_EXISTE
                "ocupada" -> return Motivo.OCUPADA
                "bloqueado" -> return Motivo.BLOQUEADO
                "codigo" -> return Motivo.NO_EXISTE
                "usado" -> return Motivo.USADO
                "caducado" -> return Motivo.CADUCADO
                "tablet_desconectada" -> return Motivo.TABLET_DESCONECTADA
            }
            // Example: a 404 with no error word gives NO_EXISTE, which quitar then turns into
            // success.
            return when (codigo) {
                401 -> Motivo.NO_AUTORIZADO
                403 -> Motivo.PROHIBIDO
                404 -> Motivo.NO_EXISTE
                409 -> Motivo.CONFLICTO
                410 -> Motivo.CADUCADO
                429 -> Motivo.BLOQUEADO
                503 -> Motivo.SIN_SERVICIO
                else -> Motivo.OTRO
            }
        }
    }
}
