/*
 * Maps the stored "notification" setting to the mode that updateNotificationIfNeeded tests: "0"
 * gives 1, and any other value gives 0.
 */
package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.utils.SessionManager

object Options {
    /**
     * The settings dialog stores 0 for "during active mode" and 1 for "always". Mode 1 removes the
     * notification while nothing is boosted; mode 0 always shows it.
     */
    fun getNotificationMode(sessionManager: SessionManager): Int =
        if (sessionManager.getString("notification") == "0") 1 else 0
}
