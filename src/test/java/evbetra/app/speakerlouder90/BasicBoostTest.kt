/*
 * Works the basic screen's two bars and its stop button, checking the stream volume, the session
 * values, the labels and whether the boost service runs. basic() stores is_basic before launching,
 * so the activity opens on the basic fragment, and keeps that fragment's view in screen for bar
 * and label. boostRunning looks for SpeakerBoostService among the services Host has started and
 * not stopped.
 */
package evbetra.app.speakerlouder90

import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BasicBoostTest : AppTest() {
    private lateinit var screen: View

    private fun basic(): MainActivity {
        session.putBoolean("is_basic", true)
        return main().also { screen = it.basicFragment.view!! }
    }

    private fun bar(id: Int) = screen.findViewById<SeekBar>(id)
    private fun label(id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun boostRunning() = host.services.keys.any { it.className == SpeakerBoostService::class.java.name }

    @Test
    fun `the volume bar sets the music stream and unmutes it`() {
        basic()
        // The stream starts muted with volume_state off, so the drag has to undo both.
        audio.setStreamMute(AudioManager.STREAM_MUSIC, true)
        session.putBoolean("volume_state", false)
        drag(bar(R.id.vol), 25)
        // 25 of 50 bar steps scales to 7 of 15 on the stream, and the label shows twice the bar
        // value.
        assertEquals(15 * 25 / 50, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("50", label(R.id.vol_value))
        assertTrue(session.getBoolean("volume_state") && !audio.isStreamMute(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun `the boost bar stores the boost capped at half the maximum and boosts through the service`() {
        session.putString("maximumBoost2", "60")
        basic()
        // 40 exceeds the cap of 30, half of maximumBoost2, so the bar is pulled back to 30. boost2
        // is 900 for a boost of 30, just as it is 600 for 20 below.
        drag(bar(R.id.boost), 40)
        assertEquals(30, session.getInt("boostVAlue"))
        assertEquals(900, session.getInt("boost2"))
        assertEquals(30, bar(R.id.boost).progress)
        assertEquals("60", label(R.id.boost_value))
        assertTrue(boostRunning())

        // With the service running, the bar tells it to reload (message 2), which sets the gain.
        drag(bar(R.id.boost), 20)
        // 600 is the boost2 for a bar value of 20, and the gain is 7.5 times that, 4500.
        assertEquals(600 * 750 / 100, effect<LoudnessEnhancer>("loudnessEnhancer").targetGain.toInt())
    }

    @Test
    fun `stop resets the boost and stops the service`() {
        basic()
        // Dragging the boost starts the service, so the stop button has something to end.
        drag(bar(R.id.boost), 20)
        screen.findViewById<View>(R.id.btn_stop).performClick()
        host.idle()
        assertEquals(0, session.getInt("boostVAlue"))
        assertEquals("0", label(R.id.boost_value))
        assertFalse(boostRunning())
    }

    @Test
    fun `a new version code resets the boost once`() {
        // A stored version of 99 differs from the running versionCode, so the launch clears boost2
        // and stores the current code.
        session.putInt("warnedLastVersion", 99)
        session.putBoolean("booster_state", true)
        session.putInt("boostVAlue", 30)
        session.putInt("boost2", 900)
        val main = basic()
        assertEquals(0, session.getInt("boost2"))
        assertEquals(main.versionCode, session.getInt("warnedLastVersion"))

        // The second launch finds its own version already stored and leaves the boost alone.
        session.putInt("boostVAlue", 30)
        basic()
        assertEquals(30, session.getInt("boostVAlue"))
    }
}
