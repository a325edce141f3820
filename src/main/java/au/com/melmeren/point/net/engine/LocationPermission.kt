/*
 * Lists the location permission levels, each mapped by Moshi to a lower-case JSON string.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.Json

enum class LocationPermission {
    @Json(name = "always")
    ALWAYS,
    @Json(name = "while_using")
    WHILE_USING,
    @Json(name = "denied")
    DENIED,
    @Json(name = "restricted")
    RESTRICTED
}
