/*
 * Drives the advanced screen's knobs, switches, equalizer bars and media buttons through touches
 * and clicks, then checks the stored session values, the music stream, the labels and the icons.
 * Each test launches MainActivity afresh through advance(). screen reads the advance fragment's
 * view on every use, so it always belongs to the latest launch. click idles the main looper after
 * each click so posted work has run before any assertion.
 */
package evbetra.app.speakerlouder90

import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.audiofx.Equalizer
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import evbetra.app.speakerlouder90.service.NotificationListener
import evbetra.app.speakerlouder90.ui.AnalogController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AdvanceBoostTest : AppTest() {
    private lateinit var main: MainActivity
    /**
     * The !! throws if the fragment has no view, so screen is usable only after advance().
     */
    private val screen: View get() = main.advanceFragment.view!!

    private fun advance() {
        main = main()
    }

    private fun click(id: Int) {
        screen.findViewById<View>(id).performClick()
        host.idle()
    }

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    /**
     * Compares the resource id the ImageView's drawable was created from, so an icon check needs
     * no bitmap comparison.
     */
    private fun icon(id: Int) = shadowOf(screen.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun `the knobs set the volume and the boost, the boost held at half the maximum`() {
        // With the maximum boost at 60, the booster knob stores at most 30, half of it.
        session.putString("maximumBoost2", "60")
        advance()
        // Knob position 26 stores level 25, one below. 25 of 50 steps scales to 7 of the stream's
        // 15, and the label shows twice the level.
        turn(screen.findViewById(R.id.analog_volume), 26)
        assertEquals(25, session.getInt("vol_level"))
        assertEquals(15 * 25 / 50, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume 50", text(R.id.tv_volume))

        val booster = screen.findViewById<AnalogController>(R.id.analog_booster)
        // Turning to 20 likewise stores 19, one below the knob position.
        turn(booster, 20)
        assertEquals(19, session.getInt("boostVAlue"))
        // 41 goes past the cap, so the knob is pulled back to 31, 30 is stored, and the label
        // shows 60, twice the stored value.
        turn(booster, 41)
        assertEquals(31, booster.progress)
        assertEquals("Boost 60", text(R.id.tv_booster))
        assertEquals(30, session.getInt("boostVAlue"))
    }

    @Test
    fun `the volume and booster switches mute, refuse and follow with their icons`() {
        advance()
        // Muting the volume first is what makes the booster refuse to switch on further down.
        click(R.id.tv_volume_off)
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertEquals(R.drawable.button_off, icon(R.id.iv_mute_state))

        click(R.id.tv_booster_off)
        // booster_state is read with a true default here, so the check fails if the key is absent
        // and cannot pass by accident.
        assertFalse(session.getBoolean("booster_state", true))
        click(R.id.tv_booster_on)
        assertEquals(main.getString(R.string.volume_off_error), ShadowToast.getTextOfLatestToast())
        assertFalse(session.getBoolean("booster_state", true))

        // With the volume on again, the same booster click succeeds and its icon turns to the on
        // drawable.
        click(R.id.tv_volume_on)
        click(R.id.tv_booster_on)
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertTrue(session.getBoolean("booster_state"))
        assertEquals(R.drawable.button_on, icon(R.id.iv_boost_state))
    }

    @Test
    fun `the equalizer bands are stored, applied by the service and reset when switched off`() {
        advance()
        // The labels come from the centre frequencies DeviceEqualizer reports in millihertz, for
        // example 3600000 shown as 3.6KHz.
        assertEquals(listOf("60Hz", "230Hz", "910Hz", "3.6KHz", "14KHz"),
            listOf(R.id.tv_eq_1, R.id.tv_eq_2, R.id.tv_eq_3, R.id.tv_eq_4, R.id.tv_eq_5).map { text(it) })

        // A bar value of 2000 becomes a level of 500, both in equ_2 and in the service's equalizer
        // at band index 1, the second band.
        drag(screen.findViewById<SeekBar>(R.id.seekBar2), 2000)
        assertEquals(500, session.getInt("equ_2"))
        assertEquals(500, effect<Equalizer>("equalizer").getBandLevel(1).toInt())

        click(R.id.tv_eq_off)
        assertFalse(session.getBoolean("eq_state"))
        // Switching the equalizer off copies each band's device default back over its stored
        // level, as checked here for the second band.
        assertEquals(session.getInt("default_eq_2"), session.getInt("equ_2"))
        assertEquals(R.drawable.button_off, icon(R.id.iv_eq_state))
    }

    @Test
    fun `the media controls ask for notification access, then drive the active player`() {
        advance()
        // The first launch shows a dialog whose positive button starts the notification-listener
        // settings action.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(main).nextStartedActivity.action)

        // Listing NotificationListener in this secure setting is how Android records notification
        // access. With it, the shadow MediaSessionManager reports this controller as an active
        // session.
        Settings.Secure.putString(main.contentResolver, "enabled_notification_listeners",
            ComponentName(main, NotificationListener::class.java).flattenToString())
        val player = MediaSession(main, "player").controller
        shadowOf(player).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build())
        shadowOf(main.getSystemService(MediaSessionManager::class.java)).addController(player)

        // Each button is checked against the last transport action the player's controls received:
        // play, skip to next, then skip to previous.
        for ((id, action) in listOf(R.id.iv_play_pause to PlaybackState.ACTION_PLAY,
            R.id.iv_fwd to PlaybackState.ACTION_SKIP_TO_NEXT, R.id.iv_bwd to PlaybackState.ACTION_SKIP_TO_PREVIOUS)) {
            click(id)
            assertEquals(action, shadowOf(player.transportControls).lastPerformedAction)
        }
        // The title comes from the metadata set on the player before any button was pressed.
        assertEquals("Song", text(R.id.tv_song_title))
    }
}
