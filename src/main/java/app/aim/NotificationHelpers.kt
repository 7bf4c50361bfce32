/*
 * Thin wrappers that forward their arguments unchanged to Notification.Builder setters and to the
 * foreground start. The objects are grouped by the API level their calls need. The two objects
 * marked RequiresApi Q may be called only after checking for API 29.
 */
package app.aim

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi

// Setters that ScreenCaptureService's notification build (a NotificationCompat-style copy of its
// values into a platform Notification.Builder) and its start use, one object per API level group.

object NotificationBuilderHelper {
    /**
     * The two-argument Builder constructor and every setter in this object need API 26.
     */
    fun createBuilder(context: Context, channelId: String): Notification.Builder = Notification.Builder(context, channelId)
    fun setBadgeIconType(builder: Notification.Builder, iconType: Int) { builder.setBadgeIconType(iconType) }
    fun setSettingsText(builder: Notification.Builder, text: CharSequence?) { builder.setSettingsText(text) }
    fun setShortcutId(builder: Notification.Builder, shortcutId: String?) { builder.setShortcutId(shortcutId) }
    fun setTimeoutAfter(builder: Notification.Builder, durationMs: Long) { builder.setTimeoutAfter(durationMs) }
    fun setGroupAlertBehavior(builder: Notification.Builder, behavior: Int) { builder.setGroupAlertBehavior(behavior) }
}

object NotificationDetailsHelper {
    /**
     * These setters exist from API 21.
     */
    fun setCategory(builder: Notification.Builder, category: String?) { builder.setCategory(category) }
    fun setColor(builder: Notification.Builder, color: Int) { builder.setColor(color) }
    fun setVisibility(builder: Notification.Builder, visibility: Int) { builder.setVisibility(visibility) }
    fun setPublicVersion(builder: Notification.Builder, notification: Notification?) { builder.setPublicVersion(notification) }
    /**
     * The suppressions only silence deprecation warnings. setSound is deprecated from API 26,
     * where channels carry the sound, and addPerson with a String from API 28.
     */
    @Suppress("DEPRECATION")
    fun setSound(builder: Notification.Builder, sound: Uri?, attributes: AudioAttributes?) { builder.setSound(sound, attributes) }
    @Suppress("DEPRECATION")
    fun addPerson(builder: Notification.Builder, uri: String) { builder.addPerson(uri) }
}

object NotificationGroupHelper {
    /**
     * Grouping setters, available from API 20.
     */
    fun setLocalOnly(builder: Notification.Builder, localOnly: Boolean) { builder.setLocalOnly(localOnly) }
    fun setGroup(builder: Notification.Builder, groupKey: String?) { builder.setGroup(groupKey) }
    fun setSortKey(builder: Notification.Builder, sortKey: String?) { builder.setSortKey(sortKey) }
    fun setGroupSummary(builder: Notification.Builder, isGroupSummary: Boolean) { builder.setGroupSummary(isGroupSummary) }
}

object NotificationExtrasHelper {
    /**
     * setRemoteInputHistory needs API 24.
     */
    fun setRemoteInputHistory(builder: Notification.Builder, history: Array<CharSequence>?) { builder.setRemoteInputHistory(history) }
}

object NotificationIconHelper {
    fun setLargeIcon(builder: Notification.Builder, icon: Bitmap?) { builder.setLargeIcon(icon) }
}

@RequiresApi(Build.VERSION_CODES.Q)
object NotificationApi29Helper {
    /**
     * Both setters need API 29.
     */
    fun setAllowSystemGeneratedContextualActions(builder: Notification.Builder, allowed: Boolean) {
        builder.setAllowSystemGeneratedContextualActions(allowed)
    }
    fun setBubbleMetadata(builder: Notification.Builder, data: Notification.BubbleMetadata?) { builder.setBubbleMetadata(data) }
}

/** Null check on an item of the notification's (always empty) action and person lists. */
object ItemCheck {
    /**
     * checkNotNull throws IllegalStateException on null, which stops the build at the first
     * missing item.
     */
    fun check(item: Any?) {
        checkNotNull(item)
    }
}

@RequiresApi(Build.VERSION_CODES.Q)
object ForegroundServiceHelper {
    /** Enters the foreground as a media-projection service, notification id 1001. */
    fun startForegroundCompat(service: Service, notification: Notification) {
        // The three-argument startForeground needs API 29. The system also rejects a type that the
        // service does not declare in the manifest.
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    }
}
