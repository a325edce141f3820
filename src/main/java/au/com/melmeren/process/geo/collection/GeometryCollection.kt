package au.com.melmeren.process.geo.collection

import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.point.net.engine.Logger
import au.com.melmeren.process.geo.metrics.GeoMetrics

/**
 * A list of geometries searched by linear scan. Queries return the very instances that were added.
 */
class GeometryCollection<T : Geometry>(private val metrics: GeoMetrics) {

    /**
     * Not synchronized; queries and changes must not overlap across threads.
     */
    private val geometries = ArrayList<T>()
    private val listeners = ArrayList<GeometryHitListener>()

    val size: Int
        get() = geometries.size

    fun addListener(listener: GeometryHitListener) {
        listeners.add(listener)
    }

    fun add(geometry: T) {
        geometries.add(geometry)
    }

    fun addAll(geometries: Collection<T>) {
        this.geometries.addAll(geometries)
    }

    /**
     * Listeners stay registered after a clear.
     */
    fun clear() {
        geometries.clear()
    }

    /**
     * @return a new collection of the members that intersect [geometry] and that no listener
     * rejects
     */
    fun query(geometry: Geometry, logger: Logger? = null): MutableCollection<T> {
        val hits = ArrayList<T>()
        for (member in geometries) {
            // Listeners hear only members that actually intersect.
            if (!metrics.intersects(geometry, member)) continue
            // Every listener must accept. all stops at the first rejection, so later listeners are
            // not called for that member. With no listeners, every hit is kept.
            if (listeners.all { it.onGeometryHit(member) }) {
                hits.add(member)
            } else {
                logger?.log("Geometry hit rejected by a listener: $member")
            }
        }
        return hits
    }

    /**
     * The member closest to [geometry]; the collection must not be empty.
     */
    fun nearest(geometry: Geometry): T = geometries.minBy { metrics.distance(geometry, it) }
}
