/*
 * Public entry point for starting and stopping GeoTriggering. The companion functions read running
 * status from GeoTriggeringState and pass stop and notification-id lookups to the ServiceManager
 * singleton. Starting goes through the builder: the caller may set a foreground notification and
 * its id, then calls start. That call either reports an error to the listener or creates a service
 * instance that hands the settings to ServiceManager.startGeoTriggering.
 */
package au.com.melmeren.point.net.engine

import android.app.Notification
import android.content.Context
import au.com.melmeren.point.BDGeoTriggerError

class GeoTriggeringService private constructor(builder: GeoTriggerBuilder) {
    companion object {
        @JvmStatic
        fun isRunning(): Boolean {
            return GeoTriggeringState.isRunning
        }

        @JvmStatic
        fun stop(context: Context, geoTriggeringStatusListener: GeoTriggeringStatusListener) {
            ServiceManager.getInstance(context).stopGeoTriggering(geoTriggeringStatusListener)
        }

        @JvmStatic
        fun builder(): GeoTriggerBuilder {
            return GeoTriggerBuilder()
        }

        @JvmStatic
        fun foregroundNotificationId(context: Context): Int {
            return ServiceManager.getInstance(context).getForegroundNotificationId()
        }
    }

    private val foregroundNotification = builder.notification
    private val notificationId = builder.notificationId

    /**
     * If no id was set, 10001 is used. The notification may still be null when it is passed on.
     */
    private fun start(context: Context, listener: GeoTriggeringStatusListener) {
        // 10001 is the default foreground notification ID
        ServiceManager.getInstance(context).startGeoTriggering(notificationId ?: 10001,
            foregroundNotification, true, listener)
    }

    /**
     * The constructor is internal, so outside this module a builder comes only from builder().
     */
    class GeoTriggerBuilder internal constructor() {

        var notification: Notification? = null
            private set
        var notificationId: Int? = null
            private set

        fun notification(notification: Notification) =
            apply { this.notification = notification }

        fun notificationId(id: Int) =
            apply { this.notificationId = id }

        fun start(context: Context, geoTriggeringStatusListener: GeoTriggeringStatusListener) {
            // A start while already running does not restart anything. The listener gets a
            // BDGeoTriggerError at once, and ServiceManager is never called.
            if (isRunning()) {
                // listener cannot be null
                geoTriggeringStatusListener.onGeoTriggeringResult(BDGeoTriggerError("GeoTriggering already running"))
                return
            }
            GeoTriggeringService(this).start(context, geoTriggeringStatusListener)
        }
    }
}
