/*
 * Checks, under Robolectric, that once the application has started the three notification channels
 * named by FamiliaApp's constants exist with their names and importances: calls high, missed calls
 * default, call in progress low.
 */
package com.taltabex.familia

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FamiliaAppTest {

    @Test
    fun alArrancarExistenLosTresCanales() {
        val avisos = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Both assertions compare lists position by position, so each name and importance belongs
        // to the channel constant in the same place in this list.
        val canales = listOf(FamiliaApp.CANAL_LLAMADAS, FamiliaApp.CANAL_PERDIDAS, FamiliaApp.CANAL_EN_LLAMADA)
            .map { avisos.getNotificationChannel(it) }
        assertEquals(listOf("Videollamadas", "Videollamadas perdidas", "Llamada en curso"), canales.map { it.name })
        assertEquals(
            listOf(NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_LOW),
            canales.map { it.importance },
        )
    }
}
