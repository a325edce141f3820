/*
 * Three-part version, equal by its numbers, serialisable, and printed like 1.2.3.
 */
package au.com.melmeren.util

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class Version(val major: Int, val minor: Int, val revision: Int) : Serializable {
    override fun toString(): String = "$major.$minor.$revision"
}
