/*
 * Produces random UUID strings in the standard 36-character hyphenated form.
 */
package au.com.melmeren.util.id

import java.util.UUID

class UuidGenerator {
    fun randomUuid(): String {
        return UUID.randomUUID().toString()
    }
}
