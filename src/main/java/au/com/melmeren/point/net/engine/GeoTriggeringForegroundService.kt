package au.com.melmeren.point.net.engine

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * The foreground service that shows the app's notification while geo-triggering runs, so the
 * device keeps delivering locations to the app in the background.
 */
class GeoTriggeringForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = ServiceManager.getInstance(this)
        val notification = manager.foregroundServiceNotification
        // Without a notification the service cannot go foreground, so it stops itself instead.
        if (notification == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // From Android 10 the location service type is passed, and the manifest must declare a
        // matching type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(manager.getForegroundNotificationId(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(manager.getForegroundNotificationId(), notification)
        }
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }
}
