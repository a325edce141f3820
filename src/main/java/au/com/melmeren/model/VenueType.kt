/*
 * Venue categories that Moshi reads and writes as capitalised JSON names.
 */
package au.com.melmeren.model

import com.squareup.moshi.Json

enum class VenueType {
    @Json(name = "Automotive")
    AUTOMOTIVE,

    @Json(name = "Retail")
    RETAIL,

    @Json(name = "Default")
    DEFAULT
}
