/*
 * App-wide helpers: the volume-changed switch shared with AppConfig, the expiry check for the
 * time-limited premium pass, and two dialogs, one of which opens Intercom's conversation list.
 */
package evbetra.app.speakerlouder90.utils

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import io.intercom.android.sdk.Intercom
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

object DebugFlags {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private const val PASS_MILLIS = 24 * 60 * 60 * 1000L
    private var defaultsLoaded = false

    fun setDefaultsLoaded(loaded: Boolean) {
        defaultsLoaded = loaded
    }

    /** The same flag as AppConfig.DebugFlags.isVolumeChanged. */
    fun setVolumeChanged(changed: Boolean) {
        AppConfig.DebugFlags.isVolumeChanged = changed
    }

    /**
     * The time-limited pass lasts 24 hours from "currentTime" (MainActivity.dateFormat's pattern).
     * A start that can't be read, or lies ahead of now, ends it at once.
     */
    fun checkPass(sessionManager: SessionManager) {
        val start = try {
            SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).parse(sessionManager.getString("currentTime"))
        } catch (e: ParseException) {
            null
        }
        // An unreadable start becomes -1, so the single test below also ends the pass.
        val elapsed = if (start == null) -1 else System.currentTimeMillis() - start.time
        // Started at 10:00:00 and checked the next day at 09:59:59, elapsed is just under
        // PASS_MILLIS and the pass stays; from 10:00:00 on, both flags are cleared.
        if (elapsed < 0 || elapsed >= PASS_MILLIS) {
            sessionManager.putBoolean("premiumpass", false)
            sessionManager.putBoolean("pass_type", false)
        }
    }

    fun showSupportDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage("Questions or problems? Our support team is glad to help.")
            .setPositiveButton("Contact support") { _, _ -> Intercom.client().displayConversationsList() }
            .setNegativeButton("Close") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * onOk runs only for OK; Cancel just dismisses, and the back button dismisses without calling
     * either.
     */
    fun showDialog(context: Context, message: String?, onOk: () -> Unit) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
