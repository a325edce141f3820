package au.com.melmeren.util

import au.com.melmeren.lang.RecursionSafeHashing

/**
 * Hashes by content, guarding against cycles; null hashes to 0.
 */
object HashUtils {
    fun hashCodeOf(value: Any?): Int {
        if (value == null) return 0
        return object : RecursionSafeHashing(value) {
            override fun computeHash(value: Any?): Int = value.hashCode()
        }.safeHashCode()
    }
}

/**
 * The extension form also accepts a null receiver, which hashes to 0.
 */
fun Any?.deepHashCode(): Int = HashUtils.hashCodeOf(this)
