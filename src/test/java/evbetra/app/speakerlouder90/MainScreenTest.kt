/*
 * Checks the main activity as a whole: the Basic/Advance switch and its persistence, the one-time
 * tutorial and tip panel, the hardware volume keys, the time-limited pass expiring at launch, the
 * ad banner, the support dialog, and a rotation. Several tests call main() a second time to show
 * that a choice or a one-time screen was stored in the session and not only on the activity. shown
 * finds tutorial and dialog texts only while they are actually displayed.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.media.AudioManager
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import evbetra.app.speakerlouder90.ui.AnalogController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale

class MainScreenTest : AppTest() {
    private fun Activity.text(id: Int) = findViewById<Button>(id).text.toString()

    @Test
    fun `the mode button switches fragments and the mode is remembered`() {
        val main = main()
        // On a fresh session the advance fragment is shown, and the button names the other mode.
        assertTrue(main.basicFragment.isHidden && !main.advanceFragment.isHidden)
        assertEquals("Basic", main.text(R.id.bt_app_style))

        main.findViewById<View>(R.id.bt_app_style).performClick()
        host.idle()
        assertTrue(!main.basicFragment.isHidden && main.advanceFragment.isHidden)
        assertEquals("Advance", main.text(R.id.bt_app_style))

        // A new launch reads the stored mode and opens on basic.
        val again = main()
        assertTrue(!again.basicFragment.isHidden && again.advanceFragment.isHidden)
    }

    @Test
    fun `the tutorial shows its tips one after another, once`() {
        val main = main()
        val root = main.window.decorView
        // The tips must appear in this order, and each is dismissed by its own button before the
        // next is looked for.
        for ((tip, dismiss) in listOf(
            "Switch between Basic and Advance version" to "NEXT",
            "Talk to our Customer Support" to "NEXT",
            "Open app settings" to "NEXT",
            "Unlock the premium feature and remove ads" to "GOT IT",
        )) {
            assertNotNull(tip, shown(root, tip))
            shown(root, dismiss)!!.performClick()
            // idle(200) also runs tasks posted up to 200 ms ahead before the next tip is looked
            // up.
            host.idle(200)
        }
        // After the last tip none remains, and a second launch does not start the tutorial again.
        assertNull(shown(root, "Open app settings"))
        assertNull(shown(main().window.decorView, "Switch between Basic and Advance version"))
    }

    @Test
    fun `the tip panel closes`() {
        val main = main()
        val tip = main.findViewById<ScrollView>(R.id.tipScrollView)
        shown(tip, "Close")!!.performClick()
        // Close hides the panel as GONE, not INVISIBLE.
        assertEquals(View.GONE, tip.visibility)
    }

    @Test
    fun `volume keys step the music stream, switch the volume on and update both fragments`() {
        val main = main()
        // Muting first shows that the key also switches volume_state back on.
        main.advanceFragment.view!!.findViewById<View>(R.id.tv_volume_off).performClick()
        // Flag 0 sets the level without showing UI or playing a sound.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)

        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(session.getBoolean("volume_state"))
        val level = 24 // 7 of 15, rounded up
        assertEquals(level, main.basicFragment.view!!.findViewById<android.widget.SeekBar>(R.id.vol).progress)
        // For the same level, the advance knob reads one more than the basic bar, the same offset
        // seen when turning it to 26 stores 25.
        assertEquals(level + 1, main.advanceFragment.view!!.findViewById<AnalogController>(R.id.analog_volume).progress)

        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun `a time-limited pass ends after 24 hours and the ads come back`() {
        // 25 hours ago is past the 24-hour limit, so the launch itself must end the pass.
        val started = System.currentTimeMillis() - 25 * 3600 * 1000L
        // The start is stored in the MM/dd/yyyy HH:mm:ss pattern with the US locale, the same one
        // RulesTest uses.
        session.putString("currentTime", SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(started))
        session.putBoolean("premiumpass", true)
        session.putBoolean("pass_type", true)
        val main = main()
        assertFalse(session.getBoolean("premiumpass") || session.getBoolean("pass_type"))
        assertEquals(View.VISIBLE, main.adView!!.visibility)
        assertEquals(View.VISIBLE, main.basicFragment.removeAdsButton!!.visibility)
    }

    @Test
    fun `the banner shows to non-premium users and is hidden for premium`() {
        val free = main()
        assertEquals(View.VISIBLE, free.adView!!.visibility)
        // Besides being visible, the banner must hold a shown Test ad text.
        assertNotNull(shown(free.adView!!, "Test ad"))

        // The premium flag is read at launch, so a second activity is needed to see the banner
        // hidden.
        session.putBoolean("premiumpass", true)
        assertEquals(View.GONE, main().adView!!.visibility)
    }

    @Test
    fun `the support dialog appears once and both ways open the conversations`() {
        val main = main()
        // single fails unless exactly one shown AlertDialog carries the support text, so a
        // duplicate dialog also fails the test.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { shown(it.window!!.decorView, "Contact support") != null }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Support conversations"))

        // The reset keeps the second toast check from passing on the first toast.
        ShadowToast.reset()
        main.findViewById<View>(R.id.iv_contact_support).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Support conversations"))

        // Only dialogs shown after this point count, so the second launch must not show the
        // support dialog again.
        val shownBefore = ShadowDialog.getShownDialogs().size
        main()
        assertSame(null, ShadowDialog.getShownDialogs().drop(shownBefore).firstOrNull { shown(it.window!!.decorView, "Contact support") != null })
    }

    @Test
    fun `a rotated main screen holds one pair of fragments and lets go of the old one's service binding`() {
        // Built by hand rather than through main(), so the controller can recreate the activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        host.idle()
        val old = controller.get()
        assertTrue(old in shadowOf(host.app).boundServiceConnections)
        controller.recreate()
        host.idle()
        // A second pair added on recreation would make four fragments.
        assertEquals(2, controller.get().supportFragmentManager.fragments.size)
        // Android lets go of all of a connection's bindings at its one unbind; Robolectric lists each.
        assertTrue(old in shadowOf(host.app).unboundServiceConnections)
    }
}
