/*
 * Id plus creation and update Dates defaulting to now; update does nothing unless overridden.
 */
package au.com.melmeren.model

import java.util.Date

open class TimestampedEntity<TM>(
    open val id: String,
    open val creationTime: Date = Date(),
    open val lastUpdateTime: Date = Date(),
) {
    open fun update(other: TM) {
        /* no op */
    }
}
