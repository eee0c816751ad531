package com.taltabex.familia.llamada

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.taltabex.familia.FamiliaApp
import com.taltabex.familia.datos.Sesion

/**
 * Botón "rechazar" de la notificación.
 *
 * Apaga el aviso y avisa al servidor sin abrir ninguna pantalla; con
 * [BroadcastReceiver.goAsync] el receptor sigue vivo hasta que termina la
 * petición.
 */
class AccionLlamada : BroadcastReceiver() {

    override fun onReceive(contexto: Context, intent: Intent) {
        if (intent.action != Entrante.ACCION_RECHAZAR) return
        val id = intent.getLongExtra(Entrante.EXTRA_ID, 0L)
        val prueba = intent.getBooleanExtra(Entrante.EXTRA_PRUEBA, false)

        // Taking the call first means the activity opened from the same notification finds nothing
        // left to act on. The result is ignored, so the server is told either way.
        Entrante.tomar()
        NotificationManagerCompat.from(contexto).cancel(Entrante.ID_ENTRANTE)

        // En la prueba se deja constancia local de que la app llegó.
        if (prueba) Sesion.de(contexto).entrada = true

        // The alert is already gone; without an API there is nobody to tell.
        val api = FamiliaApp.api(contexto) ?: return
        // The finally block releases the receiver even if the request throws.
        val pendiente = goAsync()
        Thread {
            try {
                if (prueba) api.pruebaLlegada() else api.rechazar(id)
            } finally {
                pendiente.finish()
            }
        }.start()
    }
}
