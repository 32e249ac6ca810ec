/*
 * Runs the app's start under Robolectric with native graphics and a fixed phone-sized
 * configuration. It saves a PNG of the first screen for a person to look at. It seeds the test
 * world with a signature setting, then opens either the new-mail screen or, when the miniapp
 * system property is set, the mini app screen. In that case it first creates a VK session and
 * binds the account on the mail API server, and passes the property as the screen's init data.
 */
package ru.pelraro.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.vk.auth.main.VkClientAuthLib
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: the stand-ins, then the launcher (or, with -Dminiapp=DATA, a mini app screen)
 * under Robolectric; the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
class AppStart {
    @Test
    fun start() {
        val server = TestWorld.start("signature_${TestWorld.LOGIN}" to "Sent from Mail")
        val miniapp = System.getProperty("miniapp").orEmpty()
        val activity = if (miniapp.isEmpty()) {
            Robolectric.buildActivity(NewMailActivity::class.java).setup().get()
        } else {
            VkClientAuthLib.session = "vk-session"
            server.bindVk(TestWorld.LOGIN, "1001", "vk-token")
            Robolectric.buildActivity(MiniappActivity::class.java,
                Intent(TestWorld.app, MiniappActivity::class.java).putExtra(MiniappScreen.EXTRA_INIT_DATA, miniapp)).setup().get()
        }
        // The sleep gives work on other threads time to post back. Idling then drains the main
        // looper so those results reach the views before drawing.
        Thread.sleep(300)
        TestWorld.idle()
        val decor = activity.window.decorView
        // The decor view's size follows the w411dp-h731dp qualifiers, so the bitmap covers the
        // whole window.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.absolutePath}")
        // This only checks that some bytes were written; the picture itself is checked by eye.
        assertTrue(file.length() > 0)
    }
}
