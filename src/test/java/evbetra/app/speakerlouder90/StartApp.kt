/*
 * Runs the app as a user would, from SplashActivity through the first-launch wait to MainActivity,
 * and captures each screen through host.show. The fixed qualifiers give every run the same 360×640
 * dp screen at xhdpi, which is 2×, so 720×1280 px. Native graphics mode lets the views render real
 * pixels for the captures. Unlike the other tests, this class makes its own Host rather than
 * extending AppTest.
 */
package evbetra.app.speakerlouder90

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the app from its launcher, SplashActivity, waits out the splash and
 * leaves MainActivity shown, printing each screen's texts and writing a PNG of each under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val host = Host()
        val splash = host.launch(SplashActivity::class.java)
        host.show(splash, "1-splash")
        // 8000 ms reaches the first-launch wait that SplashTest brackets, so host.follow finds
        // MainActivity already started.
        host.idle(8000)
        val main = host.follow(splash)
        host.idle(1000)
        host.show(main, "2-main")
        assertTrue(main is MainActivity && splash.isFinishing)
    }
}
