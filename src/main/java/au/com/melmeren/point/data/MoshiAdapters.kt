package au.com.melmeren.point.data

import au.com.melmeren.point.model.TriggerEvent.TempoStopEvent.StopReason
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.net.URL
import java.util.Locale
import java.util.UUID
import org.threeten.bp.Instant

/**
 * ISO-8601 text, e.g. "2024-05-01T10:15:30.123Z".
 */
internal object InstantAdapter {
    @ToJson
    fun toJson(instant: Instant): String = instant.toString()

    @FromJson
    fun fromJson(value: String): Instant = Instant.parse(value)
}

/**
 * Lowercase names, e.g. "invalid_destination_id", like the other enums sent to the server.
 */
internal object StopReasonAdapter {
    @ToJson
    fun toJson(reason: StopReason): String = reason.name.lowercase(Locale.ROOT)

    @FromJson
    fun fromJson(value: String): StopReason = StopReason.valueOf(value.uppercase(Locale.ROOT))
}

internal object UuidAdapter {
    @ToJson
    fun toJson(uuid: UUID): String = uuid.toString()

    @FromJson
    fun fromJson(value: String): UUID = UUID.fromString(value)
}

internal object UrlAdapter {
    @ToJson
    fun toJson(url: URL): String = url.toString()

    @FromJson
    fun fromJson(value: String): URL = URL(value)
}
