package au.com.melmeren.application.model.geo

import au.com.melmeren.model.TimestampedEntity
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.model.geo.ObjectType
import au.com.melmeren.util.id.UuidGenerator

import java.io.Serializable
import java.util.Date

/**
 * A named area. No generated adapter exists, so Moshi reads it reflectively from this constructor.
 * The geometry instance is kept as given, since callers compare it by identity.
 */
class Fence(
    val name: String,
    val description: String = "",
    override val geometry: Geometry,
    val accuracy: Accuracy = Accuracy.High,
    val applicationId: String? = null,
    override val id: String = UuidGenerator().randomUuid(),
    override val lastUpdateTime: Date = Date(),
    override val creationTime: Date = Date()
) : TimestampedEntity<Any>(id, creationTime), ISpatialObject, Serializable {

    override val objectType: String = ObjectType.FENCE.obName

    // Timestamps are not compared; equal fences hash alike because hashCode uses the same fields.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class comparison, so a subclass instance never equals a Fence.
        if (javaClass != other?.javaClass) return false
        other as Fence
        if (id != other.id) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (geometry != other.geometry) return false
        if (accuracy != other.accuracy) return false
        return applicationId == other.applicationId
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + geometry.hashCode()
        result = 31 * result + accuracy.hashCode()
        // A null applicationId hashes as 0.
        result = 31 * result + (applicationId?.hashCode() ?: 0)
        return result
    }

    /**
     * Includes the timestamps, so two equal fences can print differently.
     */
    override fun toString(): String {
        return "Fence(name=$name, description=$description, geometry=$geometry, accuracy=$accuracy, " +
            "applicationId=$applicationId, id=$id, lastUpdateTime=$lastUpdateTime, creationTime=$creationTime)"
    }
}
