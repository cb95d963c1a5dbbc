package jp.co.syrimex.reservation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cyphy.CyphyCloudStub
import java.io.File
import jp.co.syrimex.reservation.view.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not part of the test run: the stand-ins up on loopback and the settings pointing at
 * them, MainActivity launched from the launcher intent as the device would, the top screen printed
 * once the splash and the common call are done, and saved as target/top-screen.png.
 *
 *     mvn -B test -Dtest=StartApp [-Dstart.member=member-token-1]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        // An absent or empty start.member leaves the app signed out.
        System.getProperty("start.member")?.takeIf { it.isNotEmpty() }?.let { signIn(it) }
        val face = CyphyCloudStub()
        // The address is set before MainActivity is built, so the app reaches the stub started
        // here.
        System.setProperty("cyphy.host", face.start())
        try {
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            val splash = activity.findViewById<View>(R.id.splash)
            // Printing waits until the splash is gone and the common call has been made.
            idleUntil { splash.visibility == View.GONE && api.lastCall("common") != null }

            val root = activity.window.decorView
            println("---- top screen (${api.baseUrl}) ----")
            texts(root).forEach { println(it) }
            // Drawing relies on native graphics mode. Any failure is printed and does not fail the
            // run.
            try {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/top-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved target/top-screen.png")
            } catch (e: Throwable) {
                println("no PNG: $e")
            }
        } finally {
            // Runs even when the launch fails, so the stub never stays up.
            face.shutdown()
        }
    }

    /**
     * Hidden views are skipped with all their children, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
