package ru.rennono.inucar.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the manifest's InUCarApplication (Robolectric creates it first), the stand-in
 * backend and WorkManager's startup provider, then the real MainActivity. Prints the texts on the
 * screen and saves target/screenshots/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreenTest {
    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
    }

    @Test
    fun mainActivityShowsTheFirstScreen() {
        val activity = AppStart.launch().get()
        val decor = activity.window.decorView
        var shown = emptyList<String>()
        // The session restore reads its store off the main thread; the shell shows once it is done.
        for (attempt in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = AppStart.texts(decor)
            if ("Профиль" in shown) break
            Thread.sleep(50)
        }
        println("Texts on the start screen:")
        shown.forEach { println("  $it") }
        assertTrue("texts on screen: $shown", listOf("Гараж", "Примерка", "Студии", "Профиль").all { it in shown })

        val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(picture))
        val out = File("target/screenshots/start.png").absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $out")
    }
}
