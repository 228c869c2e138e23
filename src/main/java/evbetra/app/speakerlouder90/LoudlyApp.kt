/*
 * Stores the Application in instance during onCreate; reading instance earlier throws, since it is
 * lateinit.
 */
package evbetra.app.speakerlouder90

import android.app.Application

class LoudlyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: LoudlyApp
            private set
    }
}
