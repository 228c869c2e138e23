/*
 * Gives each test class a fresh Host before every test, plus gestures that reach the app the way a
 * user's would: drags that report fromUser, knob touches at computed angles, and lookups of text
 * that is actually shown. session and audio are getters, so each access goes to the current Host's
 * application and to the controller singleton that Host has just reset. effect reads by reflection
 * the effect objects held by the app's EqualizerManager.
 */
package evbetra.app.speakerlouder90

import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import evbetra.app.speakerlouder90.audio.EqualizerManager
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.SessionManager
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.cos
import kotlin.math.sin

/** The app run by [Host] as Android runs it, and the user's gestures on its views. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    lateinit var host: Host
    val session: SessionManager get() = SessionManager.getInstance(host.app, "app_session")
    /** The app's AudioManager (Robolectric keeps stream state per instance). */
    val audio: AudioManager get() = VolumeController.getInstance().audioManager

    @Before
    fun startHost() {
        // Building a Host resets the app's process-wide controllers, so no audio state carries
        // from one test to the next.
        host = Host()
    }

    fun main(): MainActivity = host.launch(MainActivity::class.java)

    /** A drag of the bar's thumb to [value]: the listener hears fromUser = true. */
    fun drag(bar: SeekBar, value: Int) {
        // The public setProgress reports fromUser as false, so the private method is called by
        // reflection to pass true.
        val m = ProgressBar::class.java.getDeclaredMethod("setProgressInternal",
            Int::class.java, Boolean::class.java, Boolean::class.java)
        m.isAccessible = true
        m.invoke(bar, value, true, false)
        host.idle()
    }

    /** A touch on the knob at the angle of [value] (-150 degrees from the top + 5.8 a step). */
    fun turn(knob: AnalogController, value: Int) {
        // Value 0 sits 150 degrees left of the top. Value 26 lands at 0.8 degrees, just right of
        // the top, and 41 lands at 87.8 degrees.
        val a = Math.toRadians(-150.0 + value * 5.8)
        // The touch lies a third of the knob's width and height from its centre. y subtracts the
        // cosine because screen y grows downward.
        val x = knob.width / 2f + (knob.width / 3f) * sin(a).toFloat()
        val y = knob.height / 2f - (knob.height / 3f) * cos(a).toFloat()
        val t = SystemClock.uptimeMillis()
        // Down and up come at one point and one instant, so the knob sees a tap at that angle
        // rather than a drag.
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
        host.idle()
    }

    /** The shown view whose text is [text], if any. */
    fun shown(root: View, text: String): View? {
        // isShown is false when the view or any ancestor is not visible or not attached, so hidden
        // branches are skipped whole.
        if (!root.isShown) return null
        if (root is TextView && root.text.toString() == text) return root
        // The search is depth-first and returns the first match in child order.
        if (root is ViewGroup) for (i in 0 until root.childCount) shown(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The audio effect ("equalizer" or "loudnessEnhancer") that the app's EqualizerManager holds. */
    @Suppress("UNCHECKED_CAST")
    fun <T : AudioEffect> effect(name: String): T =
        EqualizerManager::class.java.getDeclaredField(name).apply { isAccessible = true }
            .get(EqualizerManager.getInstance()) as T
}
