package au.com.melmeren.model

import java.util.Date

open class TimestampedEntity<TM>(
    val id: String,
    val creationTime: Date = Date(),
    val lastUpdateTime: Date = Date(),
) {
    /**
     * Does nothing by default, so subclasses override it to merge state from other.
     */
    open fun update(other: TM) {
        /* no op */
    }
}
