package au.com.melmeren.point.net.engine

import android.app.Notification
import android.content.Context
import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.model.TriggerEvent
import kotlin.jvm.JvmStatic

/**
 * [TempoService] class can be used in a variety of ways that best suit your needs.
 * You can simply create an instance of [TempoService] class by invoking the builder
 * and use the builder to set a Foreground notification or its id and then call
 * [start][TempoService.TempoBuilder.start] to trigger Tempo. Setting a foreground notification is mandatory.
 * STOP command can be invoked via [stop()][stop].
 */
class TempoService private constructor(builder: TempoBuilder) {
    private val foregroundNotification: Notification? = builder.notification
    private val notificationId: Int? = builder.notificationId
    private val destinationId: String? = builder.destinationId

    /**
     * A missing notification is reported before a missing destinationId; both are returned through
     * the listener rather than thrown.
     */
    private fun start(context: Context, listener: TempoServiceStatusListener) {
        foregroundNotification?.let { notification ->
            destinationId?.let {
                ServiceManager.getInstance(context)
                    .startTempo(it,
                        notificationId ?: 10001,
                        notification,
                        listener)
            }
            ?: run {
                listener.onTempoResult(BDTempoError("DestinationId is required to start Tempo"))
            }
        } ?: run {
            listener.onTempoResult(BDTempoError("Foreground Notification is required to start Tempo"))
        }
    }

    companion object {
        @JvmStatic
        fun builder() = TempoBuilder()

        /**
         * Returns the unique identifier of the foreground notification, if Tempo is started, created using [TempoService]
         *
         * @param context
         * @return notificationId created using [TempoService]
         */
        @JvmStatic
        fun foregroundNotificationId(context: Context) : Int {
            return ServiceManager.getInstance(context).getTempoNotificationId()
        }
        /**
         * Returns true if tempo is running otherwise returns false
         *
         * @param context
         * @return Boolean true if tempo is running otherwise false
         */
        @JvmStatic
        fun isRunning(context: Context): Boolean {
            return ServiceManager.getInstance(context).isTempoRunning()
        }

        /**
         * Static method used to stop Tempo
         */
        @JvmStatic
        fun stop(context: Context): BDError? {
            // Always passes STOPPED_BY_APP as the stop reason; the result comes back as the
            // returned BDError, null when Tempo stopped.
            return ServiceManager.getInstance(context).stopTempo(TriggerEvent.TempoStopEvent.StopReason.STOPPED_BY_APP)
        }
    }

    /**
     * Setters are private, so values can only be assigned through the chained builder methods,
     * each of which returns this.
     */
    class TempoBuilder {
        var destinationId: String? = null
            private set

        var notification: Notification? = null
            private set

        var notificationId: Int? = null
            private set

        fun destinationId(destinationId: String): TempoBuilder {
            this.destinationId = destinationId
            return this
        }

        fun notification(notification: Notification) : TempoBuilder {
            this.notification = notification
            return this
        }

        /**
         * This is optional, if it is not set, then 10001 will be used.
         */
        fun notificationId(notificationId: Int) : TempoBuilder {
            this.notificationId = notificationId
            return this
        }

        /**
         * Builds a [TempoService] object and starts Tempo with it
         */
        fun start(context: Context, tempoStatusListener: TempoServiceStatusListener) {
            // A new TempoService is built from the builder's current values on every call, so
            // changes made to the builder after start do not affect a run already started.
            TempoService(this).start(context, tempoStatusListener)
        }
    }
}
