/*
 * The start: the app as Android starts it, here under Robolectric, against the casa stand-in. It does the host's
 * part (Anfitrion), launches the launcher activity, follows the screens it opens, writes a PNG of what the screen
 * shows (target/pantalla.png) and prints its texts. `mvn -q test-compile exec:exec@arranque` (README.md).
 */
package anfitrion

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {

    @Test
    fun arrancar() {
        val casa = Anfitrion.arrancar()
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var pantalla: Activity? = null
        // The system opens what each screen starts.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val clase = Class.forName(intent.component!!.className) as Class<Activity>
            pantalla = Robolectric.buildActivity(clase, intent).setup().get()
            intent = shadowOf(app).nextStartedActivity
        }
        shadowOf(Looper.getMainLooper()).idle()
        val raiz = pantalla!!.window.decorView
        val foto = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(foto))
        val png = File("target/pantalla.png")
        png.outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${pantalla.javaClass.simpleName} (${png.path}):")
        Anfitrion.textos(raiz).forEach { println("  $it") }
        casa.parar()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(Arranque::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
