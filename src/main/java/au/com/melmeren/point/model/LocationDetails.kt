package au.com.melmeren.point.model

import org.threeten.bp.Instant

/**
 * A location fix as reported with trigger events.
 */
sealed interface LocationDetails {
    val longitude: Double
    val latitude: Double
    val horizontalAccuracy: Float
    val locationTime: Instant
    val altitude: Double
    val verticalAccuracy: Float
    val course: Float
    val speed: Float
}

data class RealLocationDetails(
    override val longitude: Double,
    override val latitude: Double,
    override val horizontalAccuracy: Float,
    override val locationTime: Instant,
    override val altitude: Double,
    override val verticalAccuracy: Float,
    override val course: Float,
    override val speed: Float
) : LocationDetails
