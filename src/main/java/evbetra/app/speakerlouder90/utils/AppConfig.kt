package evbetra.app.speakerlouder90.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog

object AppConfig {
    fun createLoadingDialog(context: Context, message: String): AlertDialog =
        AlertDialog.Builder(context).setMessage(message).setCancelable(false).create()

    /**
     * isEnabled is the "volume changed" flag: the next VolumeController.getVolumeLevel takes the
     * live stream level once and clears it.
     */
    object DebugFlags {
        @JvmStatic
        var isEnabled = false
    }
}
