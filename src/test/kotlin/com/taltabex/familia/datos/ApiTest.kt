/*
 * Runs Api against a ServidorCasa started for each test, and against a bare JDK HttpServer, to
 * check how every outcome maps onto Resultado. A call gives Ok with the parsed value, or Fallo
 * with a Motivo and a code. The code is the HTTP status when an error status came back, and 0 when
 * the call got no response or the body had the wrong shape. miembro joins with the tablet's digits
 * and returns an Api that holds the new member's key.
 */
package com.taltabex.familia.datos

import casa.ServidorCasa
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest {
    private val casa = ServidorCasa().arrancar()
    private val cliente = OkHttpClient()

    @After
    fun parar() = casa.parar()

    private fun api(clave: String? = null, direccion: String = casa.direccion) = Api(direccion, clave, cliente)

    private fun miembro() = api((api().alta(cifras = casa.cifras) as Resultado.Ok).valor.clave)

    private fun fallo(m: Motivo, codigo: Int = 0) = Resultado.Fallo(m, codigo)

    @Test
    fun laPalabraDeErrorMandaSobreElCodigo() {
        // Join order decides the roles here: the first phone may invite and call, while the second
        // gets PROHIBIDO when it tries to invite.
        val admin = miembro()
        val familiar = miembro()
        assertEquals(fallo(Motivo.NO_EXISTE, 404), api().alta(cifras = "1"))
        assertEquals(fallo(Motivo.PROHIBIDO, 403), familiar.invitar("a", "Ana"))
        assertEquals(fallo(Motivo.NO_AUTORIZADO, 401), api("otra").casa())
        assertTrue(admin.videollamar(false) is Resultado.Ok)
        // OCUPADA and TABLET_DESCONECTADA both come back with status 409, so the Motivo is read
        // from the body's error word rather than from the status.
        assertEquals(fallo(Motivo.OCUPADA, 409), familiar.videollamar(false))
        casa.desconectar()
        assertEquals(fallo(Motivo.TABLET_DESCONECTADA, 409), familiar.videollamar(true))
        // The invitation token is the last path segment of the link the server returns.
        val token = (admin.invitar("veci0002", "Paco") as Resultado.Ok).valor.enlace.substringAfterLast('/')
        api().alta(token = token)
        // Once a token has been used it fails with USADO, even when the right digits are sent with
        // it.
        assertEquals(fallo(Motivo.USADO, 409), api().alta(token = token, cifras = casa.cifras))
        // An invitation that expired one second ago yields CADUCADO with status 410.
        casa.invitaciones["viejo"] = ServidorCasa.Invitacion("hija0001", "Lucía", Instant.now().minusSeconds(1))
        assertEquals(fallo(Motivo.CADUCADO, 410), api().alta(token = "viejo"))
        // After these wrong digit attempts, on top of the earlier "1", even the tablet's real
        // digits are refused with BLOQUEADO.
        repeat(4) { api().alta(cifras = "") }
        assertEquals(fallo(Motivo.BLOQUEADO, 429), api().alta(cifras = casa.cifras))
    }

    @Test
    fun sinDireccionValidaOSinClaveNoSaleALaRed() {
        // Each of these addresses is refused with DIRECCION and code 0: no scheme, ftp, a user
        // part, localhost, loopback and a malformed URL.
        for (d in listOf("servidor.es", "ftp://casa.es", "https://yo@casa.es", "http://localhost:8080", "http://127.0.0.1", "http://[")) {
            assertEquals(d, fallo(Motivo.DIRECCION), Api(d, "k", cliente).casa())
        }
        // With permitirLocal off, the test server's own address is refused as well.
        assertEquals(fallo(Motivo.DIRECCION), Api(casa.direccion, "k", cliente, permitirLocal = false).casa())
        assertTrue(Api.direccionValida(" https://casa.hogar.example/ ", permitirLocal = false))
        // An empty key fails with NO_AUTORIZADO and code 0, without any status from the server.
        assertEquals(fallo(Motivo.NO_AUTORIZADO), api("").buzon())
        assertEquals(0, casa.miembros.size)
    }

    @Test
    fun quitarYPruebaRehacenSusFallos() {
        val admin = miembro()
        assertEquals(Resultado.Ok(Unit), admin.quitar(99))
        assertEquals(fallo(Motivo.NO_EXISTE, 404), admin.recogido(99))
        // Asking for a test call before the member has an FCM token gives SIN_TOKEN.
        assertEquals(fallo(Motivo.SIN_TOKEN, 409), admin.prueba())
        casa.duerme = true
        // A sleeping tablet is an Ok result (Llamada.Duerme), not a failure.
        assertEquals(Resultado.Ok(Llamada.Duerme), admin.videollamar(false))
    }

    @Test
    fun unaRespuestaDeOtraFormaEsRaraYSinServidorNoHayRed() {
        // Each path gets a fixed status and body. Well-formed JSON of the wrong shape, or a body
        // that is not JSON at all, under status 200 becomes RESPUESTA_RARA. Status 503 becomes
        // SIN_SERVICIO, and an unknown error word under 500 becomes OTRO.
        val respuestas = mapOf(
            "/v1/casa" to (200 to "[]"),
            "/v1/buzon" to (200 to """{"id":1}"""),
            "/v1/llamadas" to (200 to """{"id":1}"""),
            "/v1/alta" to (200 to "hola"),
            "/v1/papel" to (503 to "<html>"),
            "/v1/fcm" to (500 to """{"error":"nuevo"}"""),
        )
        // Port 0 lets the system pick a free port, which is read back from otro.address.
        val otro = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                val (codigo, cuerpo) = respuestas.getValue(x.requestURI.path)
                // The length is counted in characters, which matches the byte count because every
                // body here is ASCII.
                x.sendResponseHeaders(codigo, cuerpo.length.toLong())
                x.responseBody.use { it.write(cuerpo.toByteArray()) }
            }
            start()
        }
        val rara = api("k", "http://127.0.0.1:${otro.address.port}")
        assertEquals(fallo(Motivo.RESPUESTA_RARA), rara.casa())
        assertEquals(fallo(Motivo.RESPUESTA_RARA), rara.buzon())
        assertEquals(fallo(Motivo.RESPUESTA_RARA), rara.videollamar(false))
        assertEquals(fallo(Motivo.RESPUESTA_RARA), rara.alta(cifras = "1"))
        assertEquals(fallo(Motivo.SIN_SERVICIO, 503), rara.pasarPapel(1))
        assertEquals(fallo(Motivo.OTRO, 500), rara.fcm("t"))
        otro.stop(0)
        // Once the server has stopped, the call gets no response and fails with SIN_RED.
        assertEquals(fallo(Motivo.SIN_RED), rara.casa())
    }
}
