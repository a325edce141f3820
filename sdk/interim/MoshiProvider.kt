package au.com.melmeren.point.data

import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.GeometryType
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.model.geo.Point
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.point.model.TriggerEvent
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date

/**
 * Interim stand-in for point/data/MoshiProvider.kt, see README.md beside it.
 */
object MoshiProvider {
    val moshi: Moshi = Moshi.Builder()
            .add(PolymorphicJsonAdapterFactory.of(TriggerEvent::class.java, "eventType")
                    .withSubtype(TriggerEvent.FenceEnteredEvent::class.java, TriggerEvent.Type.FENCE_ENTERED.jsonName)
                    .withSubtype(TriggerEvent.FenceExitedEvent::class.java, TriggerEvent.Type.FENCE_EXITED.jsonName)
                    .withSubtype(TriggerEvent.BeaconDetectedEvent::class.java, TriggerEvent.Type.BEACON_DETECTED.jsonName)
                    .withSubtype(TriggerEvent.BeaconLostEvent::class.java, TriggerEvent.Type.BEACON_LOST.jsonName)
                    .withSubtype(TriggerEvent.TempoUpdateEvent::class.java, TriggerEvent.Type.TEMPO_UPDATE.jsonName)
                    .withSubtype(TriggerEvent.TempoStopEvent::class.java, TriggerEvent.Type.TEMPO_STOP.jsonName)
                    .withSubtype(TriggerEvent.SdkInitEvent::class.java, TriggerEvent.Type.SDK_INIT.jsonName)
                    .withSubtype(TriggerEvent.SdkResetEvent::class.java, TriggerEvent.Type.SDK_RESET.jsonName)
                    .withSubtype(TriggerEvent.GeoTriggerStartEvent::class.java, TriggerEvent.Type.GEO_TRIGGER_START.jsonName)
                    .withSubtype(TriggerEvent.GeoTriggerStopEvent::class.java, TriggerEvent.Type.GEO_TRIGGER_STOP.jsonName))
            .add(PolymorphicJsonAdapterFactory.of(Geometry::class.java, "geometryType")
                    .withSubtype(Point::class.java, GeometryType.POINT.typeName)
                    .withSubtype(Circle::class.java, GeometryType.CIRCLE.typeName)
                    .withSubtype(BoundingBox::class.java, GeometryType.BOUNDING_BOX.typeName)
                    .withSubtype(Polygon::class.java, GeometryType.POLYGON.typeName)
                    .withSubtype(LineString::class.java, GeometryType.LINE_STRING.typeName))
            .add(PolymorphicJsonAdapterFactory.of(ISpatialObject::class.java, "objectType")
                    .withSubtype(InterimSpatialObject::class.java, "interim"))
            .add(InstantAdapter)
            .add(StopReasonAdapter)
            .add(UuidAdapter)
            .add(UrlAdapter)
            .add(Date::class.java, Rfc3339DateJsonAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
}

/**
 * Stands in for Fence and Beacon until they compile here.
 */
data class InterimSpatialObject(override val geometry: Geometry? = null) : ISpatialObject {
    override val objectType: String get() = "interim"
}
