/*
 * Posts a crash log to the URL given in the job's "endpoint" input as a background WorkManager
 * job, bundled with a snapshot of device state. doWork runs on the IO dispatcher, builds the
 * payload through buildDataLogRequest, turns it into JSON with the shared Moshi instance, and
 * sends it synchronously with the client from ServiceFactory. An IOException asks WorkManager to
 * retry. Any other throwable ends the job as failed, and that includes a missing input.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.application.model.credentials.DeviceCredentials
import au.com.melmeren.application.model.point.PointRequest.DataLogRequest
import au.com.melmeren.application.model.point.RemoteDeviceDataLogEntry
import au.com.melmeren.model.geo.Point
import au.com.melmeren.point.api.ServiceFactory
import au.com.melmeren.point.data.MoshiProvider
import au.com.melmeren.point.getBatteryLevel
import au.com.melmeren.point.sdkVersion
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

internal class DataLogWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            try {
                LogWriter.log("Sending crash log", applicationContext, true, true)

                // build request
                val request = buildDataLogRequest()

                // The request is built before this check runs, so a missing "stacktrace" input
                // throws first. Neither case is an IOException, so both end in failure, not retry.
                val endpoint = inputData.getString("endpoint") ?: error("Endpoint url missing")

                // send request
                val adapter = MoshiProvider.moshi.adapter(DataLogRequest::class.java)
                val json = adapter.toJson(request)
                LogWriter.log("DataLog request: $json", applicationContext, true, true)

                val mediaType = MediaType.parse("application/json")
                val httpRequest = Request.Builder()
                        .addHeader("Serialization-Type", "json")
                        .url(endpoint)
                        .post(RequestBody.create(mediaType, json))
                        .build()
                // use closes the response. The result is success for any response that comes back,
                // whatever its status code, because only thrown exceptions change the outcome.
                ServiceFactory.getClient().newCall(httpRequest).execute().use {
                    LogWriter.log("Crash log sent: $it", applicationContext, true, true)
                    Result.success()
                }

            } catch (e: IOException) {
                LogWriter.log("Network error while sending crash log: $e", applicationContext, true, true)
                // IOException is caught before Throwable, so network errors lead to a retry while
                // everything else leads to failure.
                Result.retry()
            } catch (e: Throwable) {
                LogWriter.log("Exception while sending crash log: $e", applicationContext, true, true)
                Result.failure()
            }
        }
    }

    private fun buildDataLogRequest(): DataLogRequest {

        val speedDouble = SpeedTracker.calculateSpeed().magnitude
        // Multiplying by 3.6 turns metres per second into kilometres per hour, formatted to one
        // decimal place. For example, a magnitude of 10.0 becomes "36.0".
        val speedInKilometersPerHourStr =  String.format("%.1f", speedDouble * 3.6)
        val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The passive provider only returns a cached fix and never requests a new one. If there is
        // none, an empty Location is used, so accuracy, latitude, longitude and altitude are all
        // sent as zero.
        val lastKnownLocation = locationManager.
                getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) ?: Location("")

        val location = au.com.melmeren.model.geo.Location()
        location.accuracy = lastKnownLocation.accuracy
        location.point = Point(lastKnownLocation.latitude, lastKnownLocation.longitude)
        location.altitude = lastKnownLocation.altitude

        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // isInteractive exists from API 20 (KITKAT_WATCH) on, and older devices fall back to
        // isScreenOn. The result is sent as "true" or "false" in backLightStatus.
        val isInteractive =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                powerManager.isInteractive
            else
                powerManager.isScreenOn

        // A missing device ID becomes an empty string here.
        val deviceId = DeviceInfoProvider.getInstance(applicationContext).getDeviceId() ?: ""

        val deviceCredentials = DeviceCredentials(deviceId, "Android")

        // Battery level and speed are sent as strings, and deviceType joins manufacturer and model
        // with an underscore. The stacktrace input is required: if it is missing, !! throws, and
        // doWork reports that as failure.
        val dataLogEntry = RemoteDeviceDataLogEntry(
            geoLocation = location,
            apiKey = DeviceInfoProvider.getInstance(applicationContext).getProjectId().orEmpty(),
            installationRef = ServiceManager.getInstance(applicationContext).installRef,
            batteryStatus = getBatteryLevel(applicationContext).toString(),
            backLightStatus = isInteractive.toString(),
            speed = speedInKilometersPerHourStr,
            deviceType = Build.MANUFACTURER + "_" + Build.MODEL,
            exceptionTraceLog = inputData.getString("stacktrace")!!
        )

        return DataLogRequest(dataLogEntry, sdkVersion, deviceCredentials)
    }
}
