/*
 * Top-level helpers through which MainActivity runs SpeakerBoostService and its status
 * notification. updateService is the usual entry: it either starts the service and then binds to
 * it, or unbinds and stops it, and afterwards refreshes the notification from the equalizer state.
 * Commands reach the running service only through activity.messenger; while it is null they are
 * dropped, and stopService clears it when it unbinds. The notification always uses id 8 and, on O
 * and later, the channel "my_channel_01". Every step is written to EventLogger, so the start, bind
 * and stop order can be traced.
 */
package evbetra.app.speakerlouder90.billing

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Message
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.audio.EqualizerManager
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.EventLogger
import evbetra.app.speakerlouder90.utils.SessionManager

fun bindService(activity: MainActivity) {
    EventLogger.log(activity, activity.tag, "bind", "")
    // Flags 0 leaves out BIND_AUTO_CREATE, so this binds only to a service that is already
    // running. restartService starts it first.
    activity.bindService(
        Intent(activity, SpeakerBoostService::class.java),
        activity,
        0
    )
}

/**
 * Asks ActivityManager rather than the messenger, so it answers even while the activity is
 * unbound; a missing ActivityManager counts as not running.
 */
fun isServiceRunning(activity: MainActivity): Boolean {
    (activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let {
        // Integer.MAX_VALUE puts no limit on how many running services are returned, so the match
        // below sees the whole list.
        for (service in it.getRunningServices(Integer.MAX_VALUE)) {
            // This is a substring match on the class name, so any running service whose name
            // contains this text counts.
            if (service.service.className.contains("SpeakerBoostService")) {
                EventLogger.log(activity, activity.tag, "isMyServiceRunning", "true")
                return true
            }
        }
    }
    EventLogger.log(activity, activity.tag, "isMyServiceRunning", "false")
    return false
}

fun reloadSettings(activity: MainActivity) {
    // Message code 2 carries no arguments. It does nothing while unbound, because sendMessage
    // needs a messenger.
    sendMessage(activity, 2, 0, 0)
}

fun restartService(activity: MainActivity) {
    // Before O the service is stopped and then started again. On O and later it is only started,
    // through startForegroundService.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        EventLogger.log(activity, activity.tag, "restartService", "stopService")
        stopService(activity)
    }
    activity.logError("starting service")
    try {
        val intent = Intent(activity, SpeakerBoostService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EventLogger.log(activity, activity.tag, "restartService", "startForegroundService")
            activity.startForegroundService(intent)
        } else {
            EventLogger.log(activity, activity.tag, "restartService", "startService")
            activity.startService(intent)
        }
    } catch (e: Exception) {
        // A failed start is only logged and bindService below still runs, so the caller never sees
        // the exception.
        activity.logError("restartService", e)
    }
    // Binding comes after the start, because binding with flags 0 would not create the service.
    bindService(activity)
}

/**
 * par1 and par2 become the message's arg1 and arg2; what each code means is decided by the
 * service's handler.
 */
fun sendMessage(activity: MainActivity, code: Int, par1: Int, par2: Int) {
    activity.logError("message ${activity.messenger} $code $par1 $par2")
    EventLogger.log(activity, activity.tag, "sendMessage", "Messenger ${activity.messenger}")
    // While unbound the messenger is null and the message is dropped.
    activity.messenger?.let {
        val msg = Message.obtain(null, code, par1, par2)
        // A RemoteException from send, for example when the service process has died, is not
        // caught here and reaches the caller.
        it.send(msg)
    }
}

/**
 * Builds and posts the status notification: the app name as title, an on or off equalizer icon,
 * and a tap that opens MainActivity.
 */
private fun showNotification(
    context: Context,
    notificationManager: NotificationManager,
    settings: EqualizerManager
) {
    val intent = Intent(context, MainActivity::class.java)
    // NEW_TASK lets a non-activity context start it, and CLEAR_TOP closes any activities above an
    // existing MainActivity in that task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val pi = PendingIntent.getActivity(context, 0, intent, 0)
    val icon = if (settings.isBoosted) R.drawable.ic_equalizer_on else R.drawable.ic_equalizer_off
    val builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, createNotificationChannel(context, notificationManager))
                .setContentTitle(context.getString(R.string.app_name))
        } else {
            Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
        }
    // setAutoCancel removes the notification once it is tapped; the next update posts it again.
    val n: Notification =
        builder.setSmallIcon(icon).setContentIntent(pi).setAutoCancel(true).build()
    // The fixed id 8 makes each call replace the previous notification instead of adding another.
    notificationManager.notify(8, n)
}

/**
 * This is only called on O and later. The id "my_channel_01" is returned on every version so
 * callers get the same channel.
 */
private fun createNotificationChannel(context: Context, notificationManager: NotificationManager): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val name = "Volume booster channel"
        val description = "Volume booster loudness increasing"
        // LOW importance shows the notification without sound.
        val importance = NotificationManager.IMPORTANCE_LOW
        val mChannel = NotificationChannel("my_channel_01", name, importance)
        mChannel.description = description
        mChannel.enableLights(true)
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.lightColor = context.getColor(R.color.colorPrimary)
        mChannel.enableVibration(true)
        mChannel.vibrationPattern =
            longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        // Creating the same id again on every post adds no new channel; an existing channel keeps
        // its user-visible settings.
        notificationManager.createNotificationChannel(mChannel)
    }
    return "my_channel_01"
}

fun stopService(activity: MainActivity) {
    try {
        // Unbinding happens only while a messenger is held. Clearing it afterwards stops a second
        // stopService from unbinding again.
        activity.messenger?.let {
            EventLogger.log(activity, activity.tag, "stopService", "unbindService")
            activity.unbindService(activity)
            activity.messenger = null
        }
        EventLogger.log(activity, activity.tag, "stopService", "")
        // Runs even when nothing was bound, so a started but unbound service is still stopped.
        activity.stopService(Intent(activity, SpeakerBoostService::class.java))
    } catch (e: Exception) {
        activity.logError("stopService", e)
    }
}

// Mode 1 removes the notification while boosting is off; otherwise it is shown
private fun updateNotificationIfNeeded(
    context: Context,
    prefStore: SessionManager,
    notificationManager: NotificationManager,
    settings: EqualizerManager
) {
    // Worked through: a stored "0" gives mode 1, so with isBoosted false every notification is
    // cancelled; any other setting, or mode 1 while boosted, ends in showNotification.
    val showNotif: Int = Options.getNotificationMode(prefStore)
    if (showNotif == 0) {
        showNotification(context, notificationManager, settings)
    } else if (showNotif == 1 && !settings.isBoosted) {
        // cancelAll removes every notification this app posted, not only id 8.
        notificationManager.cancelAll()
    } else if (showNotif != 1) {
        showNotification(context, notificationManager, settings)
    } else {
        showNotification(context, notificationManager, settings)
    }
}

/**
 * Pulls the preferences, the system notification manager and the equalizer state from the
 * activity, so callers need only the activity.
 */
fun updateNotification(activity: MainActivity) {
    updateNotificationIfNeeded(
        activity,
        activity.sessionManager,
        activity.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager,
        activity.settings
    )
}

/**
 * true restarts the service and rebinds; false unbinds and stops it. Either way the step is logged
 * under activity.tag.
 */
fun updateService(activity: MainActivity, needStartService: Boolean) {
    if (needStartService) {
        EventLogger.log(
            activity,
            activity.tag,
            "updateService",
            "restartService"
        )
        restartService(activity)
    } else {
        EventLogger.log(activity, activity.tag, "updateService", "stopService")
        stopService(activity)
    }
    // The notification is refreshed after both start and stop, so its icon follows
    // settings.isBoosted.
    updateNotification(activity)
}
