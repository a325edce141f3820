package au.com.melmeren.ruleEngine.model.filter

import au.com.melmeren.model.geo.ISpatialObject

/**
 * An object capable of providing a [ISpatialObject]
 */
interface SpatialObjectProvider {
    /**
     * Returns the spatial object this provider represents.
     */
    val spatialObject: ISpatialObject
}
