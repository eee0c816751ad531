package com.taltabex.familia

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import com.taltabex.familia.datos.Api
import com.taltabex.familia.datos.Sesion
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * El proceso de la app. Crea los tres canales de notificación al arrancar y da la Api
 * desde la sesión.
 */
class FamiliaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Las llamadas suenan con el tono de llamada y vibran.
        val llamadas = NotificationChannel(
            CANAL_LLAMADAS,
            getString(R.string.canal_llamadas),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.canal_llamadas_descripcion)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            enableVibration(true)
        }
        val perdidas = NotificationChannel(
            CANAL_PERDIDAS, getString(R.string.canal_perdidas),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // La llamada en curso va con importancia baja.
        val enLlamada = NotificationChannel(
            CANAL_EN_LLAMADA, getString(R.string.canal_en_llamada),
            NotificationManager.IMPORTANCE_LOW
        )
        // Channels are created on every start. For an id that already exists, Android keeps the
        // sound, vibration and importance it already has, so changing them here does not reach
        // devices where the app is installed.
        getSystemService(NotificationManager::class.java).apply {
            createNotificationChannel(llamadas)
            createNotificationChannel(perdidas)
            createNotificationChannel(enLlamada)
        }
    }

    companion object {
        /** Un único cliente para toda la app. */
        val cliente: OkHttpClient by lazy {
            // callTimeout covers the whole call, including the 10 second connect, so a call never
            // runs past 20 seconds.
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .build()
        }

        /**
         * These ids are stored by the system. A new id makes a new channel and leaves the old one
         * in the settings.
         */
        const val CANAL_LLAMADAS = "llamadas"
        const val CANAL_PERDIDAS = "perdidas"
        const val CANAL_EN_LLAMADA = "en_llamada"

        /** La API con la que hablar, o null si la app no ha abierto sesión todavía. */
        fun api(contexto: Context): Api? =
            Sesion.de(contexto).let { s ->
                if (s.abierta) Api(s.direccion!!, s.clave, cliente) else null
            }
    }
}
