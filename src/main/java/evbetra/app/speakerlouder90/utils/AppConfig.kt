/*
 * Holds app-wide UI helpers: a message dialog that back presses and outside taps cannot dismiss,
 * returned unshown, and the volume-changed flag that DebugFlags.setVolumeChanged writes.
 */
package evbetra.app.speakerlouder90.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog

object AppConfig {
    fun createLoadingDialog(context: Context, message: String): AlertDialog =
        AlertDialog.Builder(context).setMessage(message).setCancelable(false).create()

    /**
     * The next VolumeController.getVolumeLevel after a volume change takes the live stream level
     * once and clears the flag.
     */
    object DebugFlags {
        @JvmStatic
        var isVolumeChanged = false
    }
}
