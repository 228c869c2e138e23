package evbetra.app.speakerlouder90

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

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
}
