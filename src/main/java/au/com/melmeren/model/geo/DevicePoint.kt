/*
 * Serializable latitude/longitude pair tagged with a geometry type name.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
class DevicePoint constructor(
    val latitude: Double = 0.0,
    longitude: Double = 0.0,
    val geometryType: String = GeometryType.POINT.typeName
) : Serializable {

    /**
     * Reduced modulo 360 with the sign kept: -370 gives -10 and 720 gives 0, but exactly 360 stays
     * 360.
     */
    val longitude: Double = if (longitude != 360.0) longitude % 360.0 else 360.0

}
