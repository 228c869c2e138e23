/*
 * Subclasses react by overriding updateUi, and may override logError, whose default writes to
 * Log.e under the subclass's simple name. The receiver is registered in onResume and removed in
 * onPause, so those two calls stay paired.
 */
package evbetra.app.speakerlouder90.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

/**
 * Tells updateUi whether the device is offline when the screen resumes and on each connectivity
 * change until it pauses.
 */
open class BaseActivity : AppCompatActivity() {

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The sticky broadcast delivered on registration is skipped, because onResume already
            // reports the same state.
            if (!isInitialStickyBroadcast) updateUi(isOffline())
        }
    }

    private fun isOffline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as offline, as does one that is not connected.
        return cm.activeNetworkInfo?.isConnected != true
    }

    open fun updateUi(methodCallOffline: Boolean) {}

    open fun logError(message: String, e: Throwable? = null) {
        Log.e(javaClass.simpleName, message, e)
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        updateUi(isOffline())
    }

    override fun onPause() {
        unregisterReceiver(connectivityReceiver)
        super.onPause()
    }
}
