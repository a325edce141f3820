/*
 * An empty internal class with no members, kept through code shrinking by the Keep annotation.
 */
package au.com.melmeren.point.data

import androidx.annotation.Keep

@Keep
internal class EmptyHolder
