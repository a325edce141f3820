/*
 * Describes a beacon placed at a known location and exposes it as a spatial object whose footprint
 * is a circle around that location. Any omitted numeric, description, privacy, id or time value is
 * filled from a constructor default. The class is marked for a generated Moshi adapter that reads
 * and writes all fourteen constructor properties. Equality and hashing cover the beacon's own
 * properties and its location, but not its id or timestamps.
 */
package au.com.melmeren.application.model.indoor

import au.com.melmeren.model.TimestampedEntity
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.model.geo.Location
import au.com.melmeren.model.geo.ObjectType
import au.com.melmeren.util.id.UuidGenerator

import com.squareup.moshi.JsonClass

import java.io.Serializable
import java.util.Date

@JsonClass(generateAdapter = true)
class Beacon(
    val range: Int = 0,
    val major: Int = 0,
    val minor: Int = 0,
    val txPower: Int = 1,
    val name: String,
    val description: String = "",
    val type: BeaconType,
    val macAddress: String,
    val status: String,
    val isPrivate: Boolean = false,
    val location: Location,
    override val id: String = UuidGenerator().randomUuid(),
    override val lastUpdateTime: Date = Date(),
    override val creationTime: Date = Date()
) : TimestampedEntity<Any>(id, creationTime), ISpatialObject, Serializable {

    /**
     * Set per instance to the beacon object type name rather than taken as a constructor
     * parameter, so the JSON adapter neither reads nor writes it.
     */
    override val objectType: String = ObjectType.BEACON.obName

    /**
     * A new Circle is built on every read, so it always follows the current location. The radius
     * adds the location's accuracy to the beacon range: for example, accuracy 2.5 and range 10
     * give radius 12.5 about location.point.
     */
    override val geometry: Geometry
        get() = Circle(location.point, location.accuracy + range.toDouble())

    // Identity and timestamps are not compared, only the beacon's own properties.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Runtime classes must match exactly, so an instance of a subclass never equals a plain
        // Beacon, even when every compared property is the same.
        if (javaClass != other?.javaClass) return false
        other as Beacon
        if (range != other.range) return false
        if (major != other.major) return false
        if (minor != other.minor) return false
        if (txPower != other.txPower) return false
        if (isPrivate != other.isPrivate) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (type != other.type) return false
        if (macAddress != other.macAddress) return false
        if (status != other.status) return false
        return location == other.location
    }

    /**
     * Fields are folded with the usual 31 multiplier, in declaration order, starting from range.
     * Only the fields equals compares are folded, so equal beacons hash alike.
     */
    override fun hashCode(): Int {
        var result = range
        result = 31 * result + major
        result = 31 * result + minor
        result = 31 * result + txPower
        result = 31 * result + name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + macAddress.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + isPrivate.hashCode()
        result = 31 * result + location.hashCode()
        return result
    }

    /**
     * Unlike equals and hashCode, this text includes the id and both timestamps, so two beacons
     * that are equal can still print differently.
     */
    override fun toString(): String {
        return "Beacon(range=$range, major=$major, minor=$minor, txPower=$txPower, name=$name, " +
            "description=$description, type=$type, macAddress=$macAddress, status=$status, " +
            "isPrivate=$isPrivate, location=$location, id=$id, lastUpdateTime=$lastUpdateTime, " +
            "creationTime=$creationTime)"
    }
}
