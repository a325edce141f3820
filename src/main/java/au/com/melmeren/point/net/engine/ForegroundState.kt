package au.com.melmeren.point.net.engine

import com.squareup.moshi.Json

/**
 *  Enum Class used to differentiate the state of the application
 */
enum class ForegroundState {
    /**
     * These names are the serialized values, so renaming the constants does not change the JSON.
     */
    @Json(name = "background")
    BACKGROUND,
    @Json(name = "foreground")
    FOREGROUND,
    @Json(name = "foreground_service")
    FOREGROUND_SERVICE
}
