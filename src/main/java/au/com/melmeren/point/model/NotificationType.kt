package au.com.melmeren.point.model

import com.squareup.moshi.Json

/**
 * Kind of a notification; Json names set the lowercase strings sent to the server.
 */
enum class NotificationType {
    /**
     * Renaming a constant keeps the sent value; changing a Json name changes what the server
     * receives.
     */
    @Json(name = "entry")
    ENTRY,
    @Json(name = "exit")
    EXIT,
    @Json(name = "tempo")
    TEMPO,
    @Json(name = "lifecycle")
    LIFECYCLE
}
