package com.taltabex.familia.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.taltabex.familia.FamiliaApp
import com.taltabex.familia.datos.CopiaAlmacen
import com.taltabex.familia.datos.RecogerBuzon
import com.taltabex.familia.datos.Sesion
import com.taltabex.familia.llamada.Entrante
import com.taltabex.familia.llamada.Linea
import com.taltabex.familia.llamada.Notificaciones

/**
 * Despacha cada mensaje que llega por Firebase según su clave "k": avisos de
 * llamada entrante, perdida, cancelada, rechazada o colgada, pruebas y
 * cambios en el buzón.
 */
class MensajeroFcm : FirebaseMessagingService() {

    /**
     * The upload runs on its own thread so this callback doesn't wait; with no api the token is
     * not sent.
     */
    override fun onNewToken(token: String) {
        val api = FamiliaApp.api(this) ?: return
        Thread { api.fcm(token) }.start()
    }

    override fun onMessageReceived(mensaje: RemoteMessage) {
        val datos = mensaje.data
        // A missing or non-numeric "llamada" gives null. "perdida" and "entra" then do nothing,
        // while the other kinds pass the null on.
        val id = datos["llamada"]?.toLongOrNull()
        // A missing or unknown "k" is ignored.
        when (datos["k"]) {
            "prueba" -> Entrante.prueba(this)
            "perdida" -> id?.let {
                // Si es la llamada de la línea en curso, se le avisa a ella.
                if (it == Linea.unica.id) Linea.unica.alServidor("perdida", it)
                else Entrante.perdida(this, it)
            }
            "entra" -> id?.let {
                // Solo suena si al aviso aún le queda tiempo desde que se envió.
                val resta = Notificaciones.restante(mensaje.sentTime, System.currentTimeMillis())
                // A null from restante means no time remains, and nothing rings.
                if (resta != null) Entrante.entra(this, it, resta)
            }
            "cancelada" -> Entrante.cancelar(id)
            "rechazada" -> { Linea.unica.alServidor("rechazada", id) }
            // Si el aviso era de una llamada entrante en este móvil, basta con
            // cancelarla; si no, se le cuenta a la línea.
            "colgada" -> { if (!Entrante.cancelar(id)) Linea.unica.alServidor("colgada", id) }
            // El buzón cambió: se recoge en segundo plano.
            "buzon" -> {
                // Without an api the mailbox is not fetched. Returning leaves the whole handler,
                // which is harmless as this is the last branch.
                val api = FamiliaApp.api(this) ?: return
                val sesion = Sesion.de(this)
                Thread { RecogerBuzon.recoger(api, sesion) { CopiaAlmacen.recibir(sesion, it) } }.start()
            }
        }
    }
}
