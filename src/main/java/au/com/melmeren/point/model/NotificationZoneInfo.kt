package au.com.melmeren.point.model

import com.squareup.moshi.JsonClass
import java.util.UUID

/**
 * [NotificationZoneInfo] is an object containing zone data
 */
@JsonClass(generateAdapter = true)
data class NotificationZoneInfo(
    /**
     * id of the zone
     */
    val id: UUID,
    /**
     * name of the zone
     */
    val name: String,
    /**
     * custom data of the zone
     */
    val customData: Map<String, String>
)
