/*
 * Times SplashActivity's hand-off to MainActivity on the host's controlled clock. Each wait is
 * bracketed: the test first idles 100 ms short of it, when nothing may have started yet, then
 * idles 200 ms more, by when MainActivity must have started. The first launch also stores
 * tutorial2, and the later launch in the same test runs with that flag set. The other tests cover
 * a user whose premium pass is off, leaving the splash by a back press, and a recreated splash,
 * which must start MainActivity exactly once and close the first instance's dialog.
 */
package evbetra.app.speakerlouder90

import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SplashTest : AppTest() {
    @Test
    fun `the first launch waits 8 s and later ones 4 s before MainActivity opens`() {
        val first = host.launch(SplashActivity::class.java)
        host.idle(7900)
        assertNull(shadowOf(first).peekNextStartedActivity())
        host.idle(200)
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing && session.getBoolean("tutorial2"))

        val later = host.launch(SplashActivity::class.java)
        host.idle(3900)
        assertNull(shadowOf(later).peekNextStartedActivity())
        host.idle(200)
        assertEquals(MainActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
    }

    @Test
    fun `a user whose pass ended sees an interstitial and moves on when it closes`() {
        session.putBoolean("premiumpass", false)
        val splash = host.launch(SplashActivity::class.java)
        // The stand-in network's ad loads, shows and closes at once: no 8 s wait.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun `leaving the splash opens no main screen, and a rotated one opens it once`() {
        val left = host.launch(SplashActivity::class.java)
        left.onBackPressed()
        // 8100 ms is past both the 4 s wait and the 8 s wait, so the check holds whichever kind of
        // launch this counts as.
        host.idle(8100)
        assertNull(shadowOf(left).peekNextStartedActivity())

        // Built with Robolectric directly so that the controller's recreate() is available. After
        // the recreate, splash.get() returns the new instance.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        splash.recreate()
        host.idle(8100)
        assertEquals(MainActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
        // Reading a start with nextStartedActivity removes it, so an empty peek afterwards means
        // that no second start was queued.
        assertNull(shadowOf(splash.get()).peekNextStartedActivity())
        assertFalse(dialog.isShowing)
    }
}
