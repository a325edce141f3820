package au.com.melmeren.lang

/**
 * Compares by content: collections and maps element by element, through DeepEquals.
 */
fun <T> T.isEqualTo(other: T): Boolean = DeepEquals.deepEqualsAny(this, other)
