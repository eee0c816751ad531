/*
 * The host's part, done here as Android and Play services would do it, for the start (Arranque) and the tests:
 * it starts the casa stand-in, points the app's server setting at it, starts the Firebase provider as the system
 * starts content providers, and hands the FCM messages that the stand-in queued to MensajeroFcm. It runs inside
 * Robolectric. See README.md, "Stand-ins".
 */
package anfitrion

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import casa.ServidorCasa
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.taltabex.familia.datos.Sesion
import com.taltabex.familia.fcm.MensajeroFcm
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

object Anfitrion {

    /** Starts the server stand-in and the Firebase provider; the app's server setting points at the stand-in. */
    fun arrancar(): ServidorCasa {
        val casa = ServidorCasa().arrancar()
        Sesion.de(RuntimeEnvironment.getApplication()).direccion = casa.direccion
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        return casa
    }

    /** As Play services: each message that waits for the token reaches MensajeroFcm, with its sent time. */
    fun entregar(casa: ServidorCasa, token: String) {
        val mensajero = Robolectric.setupService(MensajeroFcm::class.java)
        for (m in casa.mensajesPara(token)) {
            val bundle = Bundle()
            m.datos.forEach { (k, v) -> bundle.putString(k, v) }
            bundle.putLong("google.sent_time", m.enviado)
            mensajero.onMessageReceived(RemoteMessage(bundle))
        }
    }

    /** What a screen shows in words, in order: the texts of its visible views, or their hints while empty. */
    fun textos(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.takeIf { it.isNotBlank() } ?: v.hint).map { it.toString() }
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** As Play services when the phone gets a new FCM token. */
    fun nuevoToken(token: String) = Robolectric.setupService(MensajeroFcm::class.java).onNewToken(token)
}
