/*
 * Launches MainActivity against the stub server and saves two PNG screenshots, one of the first
 * frame and one after the welcome screen appears. Native graphics mode lets PixelCopy render real
 * pixels under Robolectric.
 */
package com.example.kiotodocumentos

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: MainActivity against the stand-in server, its screens saved as
 * target/screen-splash.png (first frame) and target/screen.png (once the start-up check is done).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTestSupport() {
    private fun capture(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity { activity ->
        val view = activity.window.decorView
        // The bitmap matches the decor view's current size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // -1 marks that the callback has not run yet.
        var result = -1
        // PixelCopy answers through a callback posted to the main looper. Idling that looper runs
        // the callback before the result is asserted.
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, result)
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en ${file.absolutePath}")
    }

    @Test
    fun startsOnSplashThenWelcome() {
        val scenario = launch()
        capture(scenario, File("target/screen-splash.png"))
        waitFor("Crear cuenta")
        compose.waitForIdle()
        capture(scenario, File("target/screen.png"))
    }
}
