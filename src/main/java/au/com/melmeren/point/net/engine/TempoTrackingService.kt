/*
 * Runs Tempo as a foreground service. Each start command must carry a "Notification" extra, which
 * is shown under the id held by ServiceManager; without it the service broadcasts a BDTempoError
 * and stops itself.
 */
package au.com.melmeren.point.net.engine

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import au.com.melmeren.point.broadcastError
import au.com.melmeren.point.BDTempoError

/**
 * Service for running BlueDot Tempo in a foreground service.
 */
public class TempoTrackingService : Service() {
    /**
     * Binding is refused by returning null.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        LogWriter.log("TempoTrackingService: onStart ", this, true, true)
        val notification = intent.getParcelableExtra<Notification>("Notification")
        if (notification == null){
            broadcastError(BDTempoError("No notification for Tempo service"), this)
            stopSelf()
            return START_NOT_STICKY
        }
        // Uses the id held by ServiceManager so getTempoNotificationId() reports the id
        // actually shown.
        startForeground(ServiceManager.getInstance(this).getTempoNotificationId(), notification)
        // If the process is killed, the system restarts the service and redelivers this intent, so
        // the notification extra is present again.
        return START_REDELIVER_INTENT
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        LogWriter.log("TempoTrackingService: onTaskRemoved ", this, true, true)
    }
}
