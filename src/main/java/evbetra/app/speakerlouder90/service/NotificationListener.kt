package evbetra.app.speakerlouder90.service

import android.service.notification.NotificationListenerService

/**
 * The identity under which MediaSessionManager.getActiveSessions reads the players' sessions;
 * the user grants it notification access.
 */
class NotificationListener : NotificationListenerService()
