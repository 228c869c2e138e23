/*
 * Zeroes the boost when the fragment's stop button is pressed and pushes the result to the
 * service, using the fragment's internal members.
 */
package evbetra.app.speakerlouder90.boost

import android.view.View
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.billing.updateService
import evbetra.app.speakerlouder90.utils.EventLogger

internal class StopRunnable(private val fragment: SimpleBoostFragment) : Runnable {

    override fun run() {

        with(fragment) {

            marker1?.visibility = View.VISIBLE
            marker2?.visibility = View.VISIBLE
            marker3?.visibility = View.VISIBLE
            marker4?.visibility = View.VISIBLE
            // The boost goes to 0 first. The settings are then reloaded from the session, and
            // their isBoosted result is what updateService receives.
            fragment.setBoostLevel(0)
            settings.loadSettings(sessionManager)
            logError("SettingsBoostValue ${settings.boostValue}")
            EventLogger.logEvent(fragment.activity, logTag, "btnStop","")
            updateService(fragment.activity as MainActivity, settings.isBoosted())

        }
    }
}
