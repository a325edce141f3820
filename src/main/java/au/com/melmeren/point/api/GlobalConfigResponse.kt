package au.com.melmeren.point.api

import com.squareup.moshi.JsonClass

/**
 * Endpoints published for a project by the global config service.
 */
@JsonClass(generateAdapter = true)
data class GlobalConfigResponse(
    val pointApiUrl: String,
    val notificationUrl: String,
    val sdkConfigUrl: String
)
