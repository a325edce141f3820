/*
 * Single-method sink for service errors, implemented by the broadcast-based reporter.
 */
package au.com.melmeren.point

import au.com.melmeren.point.net.engine.BDError

interface ServiceErrorReporter {
    fun reportServiceError(error: BDError)
}
