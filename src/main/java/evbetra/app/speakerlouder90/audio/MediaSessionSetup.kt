/*
 * Connects AdvanceBoostFragment to the first active media session, which works only while this
 * app's notification listener is enabled. Without that access, the user gets a dialog that opens
 * the listener settings screen. On success, the controller, its transport controls and the
 * fragment's media callback are wired up, and the caller's callback runs.
 */
package evbetra.app.speakerlouder90.audio

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.boost.AdvanceBoostFragment
import evbetra.app.speakerlouder90.service.NotificationListener
import evbetra.app.speakerlouder90.utils.DebugFlags

// Asks the user to grant notification listener access, needed to read the active media sessions
private fun showPermissionDialog(fragment: AdvanceBoostFragment) {
    // Below this API level no dialog is shown and nothing happens.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        DebugFlags.showDialog(
            fragment.context!!,
            fragment.context?.resources?.getString(R.string.player_permission_msg)
        ) {
            fragment.activity?.startActivity(
                Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
        }
    }
}

private fun isNotificationListenerEnabled(fragment: AdvanceBoostFragment): Boolean {
    val packageName = fragment.context?.packageName
    val flat = Settings.Secure.getString(fragment.context?.contentResolver,
        "enabled_notification_listeners")
    if (!TextUtils.isEmpty(flat)) {
        // The setting holds flattened component names separated by colons. Any entry from this
        // package counts as enabled, and an empty or missing value gives false.
        for (name in flat.split(":")) {
            val cn = ComponentName.unflattenFromString(name)
            if (cn != null && TextUtils.equals(packageName, cn.packageName)) {
                return true
            }
        }
    }
    return false
}

fun connectMediaSession(fragment: AdvanceBoostFragment, callback: () -> Unit) {
    val context = fragment.context
    if (context != null) {
        // componentsName must be set here, because getActiveSessions below is passed it.
        fragment.componentsName = ComponentName(context, NotificationListener::class.java)
        if (isNotificationListenerEnabled(fragment)) {
            val controllers = (fragment.activity as MainActivity)
                .mediaSessionManager.getActiveSessions(fragment.componentsName)
            // With no active session, the controller is not set, the callback does not run and no
            // dialog is shown.
            if (controllers.size > 0) {
                fragment.mediaController = controllers[0]
                fragment.mediaController?.registerCallback(fragment.mediaCallback)
                fragment.transportControls = fragment.mediaController?.transportControls
                callback()
            }
        } else {
            showPermissionDialog(fragment)
        }
    }
}
