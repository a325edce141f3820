/*
 * A sealed family of Point-service request bodies, each a Moshi-generated data class carrying a
 * version and device credentials.
 */
package au.com.melmeren.application.model.point

import au.com.melmeren.application.model.credentials.DeviceCredentials
import au.com.melmeren.model.geo.Point
import au.com.melmeren.util.Version
import com.squareup.moshi.JsonClass

/**
 * Requests sent to the Point service. Each kind carries its requestType, which defaults when
 * omitted.
 */
sealed class PointRequest {

    /**
     * Serialised with requestType "dataLog" unless another value is given.
     */
    @JsonClass(generateAdapter = true)
    data class DataLogRequest(
        val remoteDeviceDataLogEntry: RemoteDeviceDataLogEntry,
        val version: Version,
        val credentials: DeviceCredentials,
        val requestType: String = "dataLog"
    ) : PointRequest()

    /**
     * radius defaults to 0 and requestType to "rules". maxNumberOfFencesToReturn has no default
     * and must always be given.
     */
    @JsonClass(generateAdapter = true)
    data class RulesRequest(
        val clientData: ClientData,
        val currentDevicePosition: Point,
        val maxNumberOfFencesToReturn: Int,
        val radius: Int = 0,
        val version: Version,
        val credentials: DeviceCredentials,
        val requestType: String = "rules"
    ) : PointRequest()
}
