/*
 * Runs as a foreground service that keeps the shared EqualizerManager effects applied and takes
 * commands over a Messenger. onCreate sets up the companion's session and effect state, loads the
 * saved settings and starts the notification. Bound clients then send message 2 to reload settings
 * and reapply loudness, or message 3 to reload and apply band levels. onDestroy reloads settings,
 * releases the effects and removes the notification.
 */
package evbetra.app.speakerlouder90.service

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.audio.EqualizerManager
import evbetra.app.speakerlouder90.utils.EventLogger
import evbetra.app.speakerlouder90.utils.SessionManager

/**
 * Background service that boosts and modifies the system sound.
 */

class SpeakerBoostService : Service() {


    /**
     * Manage equalizer and sessions
     */
    companion object {

        /**
         * These are companion-level state shared by the service and MessageHandler. Both are
         * assigned in onCreate, which must run before any message is handled.
         */
        private lateinit var sessionManager: SessionManager
        private lateinit var settings: EqualizerManager

        private fun logMessage(message: String, exception: Exception? = null): Int {
            // Logs at error level under a tag that includes the companion's hash code. It passes
            // on any exception and returns the result of Log.e.
            return Log.e("SpeakerBoostService " + this.hashCode(), message, exception)
        }

        /**
         * Handles commands sent through the messenger
         */
        @SuppressLint("HandlerLeak")
        class MessageHandler : Handler() {
            override fun handleMessage(msg: Message) {
                logMessage("Message: ${msg.what}")
                when (msg.what) {
                    2 -> {
                        EventLogger.log(sessionManager.context,
                            "SpeakerBoostService",
                            "Message",
                            "2")
                        // Settings are reloaded from the session before loudness is reapplied, so
                        // values the app has just saved take effect.
                        settings.loadSettings(sessionManager)
                        settings.updateLoudness(true)
                    }
                    3 -> {
                        EventLogger.log(sessionManager.context,
                            "SpeakerBoostService",
                            "Message",
                            "3")
                        settings.loadBandLevels(sessionManager)
                        settings.applyBandLevels()
                    }
                    else -> super.handleMessage(msg)
                }
            }
        }
    }

    /**
     * The handler is created along with the service, and onBind gives its binder to every client.
     */
    private val messenger = Messenger(Companion.MessageHandler())


    /**
     * Returns the binder of the messenger that receives the commands
     */
    override fun onBind(intent: Intent): IBinder? {
        return messenger.binder
    }

    /**
     * Inits the equalizer and starts the foreground notification
     */
    override fun onCreate() {
        EventLogger.log(this, "SpeakerBoostService", "onCreate", "")
        // sessionManager is assigned first because loadSettings reads from it. The effects are
        // initialised before the settings are loaded into them.
        sessionManager = SessionManager.getInstance(this, "app_session")
        settings = EqualizerManager.companion.getInstance()
        settings.initEffects(true)
        settings.loadSettings(sessionManager)
        // Runs last because it reads settings.isBoosted to choose between applying loudness and
        // switching the effects off.
        startForegroundNotification()

    }

    private fun startForegroundNotification() {
        // Intent triggered by notification tap.
        EventLogger.log(this, "SpeakerBoostService", "onStartCommand", "")
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity in a new task if needed, clearing any
        // activities above an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        // A failure to build the notification or to enter the foreground is only logged, and the
        // effect state below is still applied.
        try {
            // Create a Notification object.
            var notificationObj: Notification
            // From Android O the builder needs a channel id; older versions use the builder
            // without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = ensureChannel()
                notificationObj = Notification.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_equalizer_on)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
            } else {
                notificationObj = Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_equalizer_on)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
            }

            // Start notification as a foreground service.
            startForeground(8, notificationObj)

        } catch (e: Exception) {
            logMessage("ex--", e)
        }

        // Boosted settings reapply loudness; otherwise the effects are switched off.
        if (settings.isBoosted()) {
            settings.updateLoudness(true)
        } else {
            settings.setEffectsEnabled(false)
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun ensureChannel(): String {
        // Creating a channel with an existing id does not duplicate it, so this can run on every
        // start. The same id is returned on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create a new channel
            val notificationManager =
                this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channel =
                NotificationChannel("my_channel_01",
                    "Volume booster channel",
                    NotificationManager.IMPORTANCE_LOW)
            channel.description = "Volume booster loudness increasing"
            channel.enableLights(true)
            channel.lightColor = getColor(R.color.colorPrimary)
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(channel)
        }
        return "my_channel_01"
    }

    override fun onDestroy() {
        EventLogger.log(this, "SpeakerBoostService", "onDestroy", "1")
        // Settings are reloaded before the effects are released. stopForeground(true) then also
        // removes the notification.
        settings.loadSettings(sessionManager)
        logMessage("disabling equalizer")
        settings.release()
        logMessage("Destroying service")
        stopForeground(true)
        EventLogger.log(this, "SpeakerBoostService", "onDestroy", "2")
        super.onDestroy()
    }
}
