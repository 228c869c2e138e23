/*
 * All three entry points end in one Log.d call; trackEvent fixes the tag to EventLogger and logs
 * an empty value.
 */
package evbetra.app.speakerlouder90.utils

import android.content.Context
import android.util.Log

/**
 * Writes each app event to Logcat. log and logEvent are the same call under two names.
 */
object EventLogger {
    @JvmStatic
    fun log(context: Context?, tag: String, event: String, value: String) {
        Log.d(tag, "event $event: $value")
    }

    @JvmStatic
    fun logEvent(context: Context?, tag: String, event: String, value: String) = log(context, tag, event, value)

    fun trackEvent(context: Context?, event: String) = log(context, "EventLogger", event, "")
}
