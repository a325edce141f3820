/*
 * Formats an Instant as wall-clock time in the JVM's default zone, with milliseconds and no offset
 * or zone suffix.
 */
package au.com.melmeren.point.model

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

private val localEventDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")

internal fun Instant.toLocalEventTimeString(): String {
    return LocalDateTime.ofInstant(this, ZoneId.systemDefault()).format(localEventDateTimeFormatter)
}
