/*
 * A single shared instance, reached through getInstance, wraps two app-wide actions: refresh sets
 * the volume-changed flag through DebugFlags, and requestIntercomPermission registers an
 * unidentified user with Intercom.
 */
package evbetra.app.speakerlouder90.utils

import android.app.Activity
import io.intercom.android.sdk.Intercom

class AppHelper private constructor() {

    /**
     * Called on create, on a mode switch and on a return from another app. The system volume may
     * have changed meanwhile, so the fragments' next read takes the live level.
     */
    fun refresh(activity: Activity, styleChanged: Boolean, created: Boolean) {
        DebugFlags.setVolumeChanged(true)
    }

    /** Intercom's messenger needs a registered user before conversations are shown or counted. */
    fun requestIntercomPermission(activity: Activity, register: Boolean, identified: Boolean) {
        Intercom.client().registerUnidentifiedUser()
    }

    companion object {
        private val instance = AppHelper()

        fun getInstance(): AppHelper = instance
    }
}
