/*
 * Talks to SpeakerBoostService through the app's own sendMessage, stopService and
 * updateNotification helpers, then checks the effects and the notification manager. The first test
 * uses the service that MainActivity starts at launch, taken from Host as the one running service.
 */
package evbetra.app.speakerlouder90

import android.app.NotificationManager
import android.content.Context
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import evbetra.app.speakerlouder90.billing.sendMessage
import evbetra.app.speakerlouder90.billing.stopService
import evbetra.app.speakerlouder90.billing.updateNotification
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServiceTest : AppTest() {
    @Test
    fun `the boost service runs in the foreground, applies boost and bands, and releases the effects`() {
        val main = main()
        // single throws unless the launch started exactly one service.
        val service = host.services.values.single().get() as SpeakerBoostService
        assertNotNull(shadowOf(service).lastForegroundNotification)

        session.putBoolean("booster_state", true)
        session.putInt("boost2", 600)
        session.putInt("equ_3", -700)
        // The session values are set before the messages are sent. 600 in boost2 gives a gain of
        // 4500, and equ_3 lands on band index 2.
        sendMessage(main, 2, 0, 0)
        sendMessage(main, 3, 0, 0)
        host.idle()
        assertEquals(4500, effect<LoudnessEnhancer>("loudnessEnhancer").targetGain.toInt())
        assertEquals(-700, effect<Equalizer>("equalizer").getBandLevel(2).toInt())

        stopService(main)
        assertTrue(host.services.isEmpty())
        // After the stop, the settings report no equalizer.
        assertFalse(main.settings.hasEqualizer())
    }

    @Test
    fun `the status notification follows the chosen mode and the boost`() {
        val main = main()
        val notifications = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 8 is the id the notification is looked up under, and null means none is posted.
        fun icon() = shadowOf(notifications).getNotification(8)?.smallIcon?.resId

        session.putString("notification", "1") // "always"
        updateNotification(main)
        assertEquals(R.drawable.ic_equalizer_off, icon())
        // boostValue is set on settings directly, not in the session, and it alone switches the
        // icon here.
        main.settings.boostValue = 300
        updateNotification(main)
        assertEquals(R.drawable.ic_equalizer_on, icon())

        session.putString("notification", "0") // "during active mode"
        updateNotification(main)
        assertEquals(R.drawable.ic_equalizer_on, icon())
        main.settings.boostValue = 0
        updateNotification(main)
        // In active-only mode, a boost of 0 removes the notification instead of showing the off
        // icon.
        assertEquals(null, icon())
    }
}
