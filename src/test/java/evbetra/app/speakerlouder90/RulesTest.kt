/*
 * Checks two rules the app applies to stored data: the 24-hour life of the time-limited pass, and
 * how the device's band levels seed the equalizer defaults.
 */
package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.utils.DebugFlags
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

class RulesTest : AppTest() {
    @Test
    fun `the time-limited pass lasts 24 hours from a readable start in the past`() {
        val format = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
        val hour = 3600 * 1000L
        // Only a start 23 hours back keeps the pass. A start 25 hours back, one two hours in the
        // future and an empty string all end it.
        for ((start, kept) in listOf(
            format.format(System.currentTimeMillis() - 23 * hour) to true,
            format.format(System.currentTimeMillis() - 25 * hour) to false,
            format.format(System.currentTimeMillis() + 2 * hour) to false,
            "" to false,
        )) {
            // Both flags are set again each round, so every case starts from an active pass.
            session.putBoolean("premiumpass", true)
            session.putBoolean("pass_type", true)
            session.putString("currentTime", start)
            DebugFlags.checkPass(session)
            // start is the failure message, naming the case that broke.
            assertEquals(start, kept, session.getBoolean("premiumpass"))
            assertEquals(start, kept, session.getBoolean("pass_type"))
        }
    }

    @Test
    fun `the device's band levels seed the defaults once, after which stored bands are kept`() {
        val main = main()
        // 300 is DeviceEqualizer's level for the first and fifth bands.
        assertEquals(300, session.getInt("default_eq_1"))
        assertEquals(300, session.getInt("default_eq_5"))
        session.putInt("equ_5", -200)
        // Reloading after equ_5 is set shows that a stored band wins over the device default.
        // Index 4 is the fifth band.
        main.settings.loadBandLevels(session)
        assertEquals(-200, main.settings.bandLevels[4])
    }
}
