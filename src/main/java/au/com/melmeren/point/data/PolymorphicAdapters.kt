/*
 * Declares the polymorphic Moshi factories that turn JSON objects into the right subclass of five
 * base types: trigger events, geometries, actions, filters and spatial objects. Each factory reads
 * a label field from the object, picks the registered subtype whose label matches, and on writing
 * puts that label into the output. Labels come from enum properties, so JSON written and read here
 * stays compatible only while those enum values stay unchanged. MoshiProvider registers all five
 * factories.
 */
package au.com.melmeren.point.data

import au.com.melmeren.application.model.filter.impl.BeaconFilter
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.GeometryType
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.model.geo.ObjectType
import au.com.melmeren.model.geo.Point
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.ruleEngine.model.action.ApplicationNotificationAction
import au.com.melmeren.ruleEngine.model.action.BaseAction
import au.com.melmeren.ruleEngine.model.action.MessageAction
import au.com.melmeren.ruleEngine.model.action.URLAction
import au.com.melmeren.ruleEngine.model.action.ZoneCheckInOutAction
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.impl.BearingFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CalendarDateRangeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.PercentageCrossedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SequenceFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SpeedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeOfDayRangeFilter
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

/**
 * None of the factories sets a default for unknown labels, so an object whose label is missing or
 * unregistered makes fromJson throw JsonDataException.
 */
object PolymorphicAdapters {
    /**
     * Selects by eventType among ten TriggerEvent subclasses; the factory only serves values typed
     * as TriggerEvent itself, so a field declared as a concrete subclass uses its ordinary adapter
     * and carries no eventType label.
     */
    val triggerEventAdapterFactory: PolymorphicJsonAdapterFactory<TriggerEvent> =
            PolymorphicJsonAdapterFactory.of(TriggerEvent::class.java, "eventType")
                    .withSubtype(TriggerEvent.FenceEnteredEvent::class.java, TriggerEvent.Type.FENCE_ENTERED.jsonName)
                    .withSubtype(TriggerEvent.FenceExitedEvent::class.java, TriggerEvent.Type.FENCE_EXITED.jsonName)
                    .withSubtype(TriggerEvent.BeaconDetectedEvent::class.java, TriggerEvent.Type.BEACON_DETECTED.jsonName)
                    .withSubtype(TriggerEvent.BeaconLostEvent::class.java, TriggerEvent.Type.BEACON_LOST.jsonName)
                    .withSubtype(TriggerEvent.TempoUpdateEvent::class.java, TriggerEvent.Type.TEMPO_UPDATE.jsonName)
                    .withSubtype(TriggerEvent.TempoStopEvent::class.java, TriggerEvent.Type.TEMPO_STOP.jsonName)
                    .withSubtype(TriggerEvent.SdkInitEvent::class.java, TriggerEvent.Type.SDK_INIT.jsonName)
                    .withSubtype(TriggerEvent.SdkResetEvent::class.java, TriggerEvent.Type.SDK_RESET.jsonName)
                    .withSubtype(TriggerEvent.GeoTriggerStartEvent::class.java, TriggerEvent.Type.GEO_TRIGGER_START.jsonName)
                    .withSubtype(TriggerEvent.GeoTriggerStopEvent::class.java, TriggerEvent.Type.GEO_TRIGGER_STOP.jsonName)


    /**
     * geometryType decides among five shapes; for example an object whose geometryType equals
     * GeometryType.POINT.typeName decodes as Point, and writing a Circle emits CIRCLE's typeName
     * under that key.
     */
    val geometryAdapterFactory: PolymorphicJsonAdapterFactory<Geometry> =
            PolymorphicJsonAdapterFactory.of(Geometry::class.java, "geometryType")
                    .withSubtype(Point::class.java, GeometryType.POINT.typeName)
                    .withSubtype(Circle::class.java, GeometryType.CIRCLE.typeName)
                    .withSubtype(BoundingBox::class.java, GeometryType.BOUNDING_BOX.typeName)
                    .withSubtype(Polygon::class.java, GeometryType.POLYGON.typeName)
                    .withSubtype(LineString::class.java, GeometryType.LINE_STRING.typeName)

    /**
     * Four action kinds keyed by actionType; writing a BaseAction subclass not registered here
     * throws IllegalArgumentException instead of producing JSON without a label.
     */
    val actionAdapterFactory: PolymorphicJsonAdapterFactory<BaseAction> =
            PolymorphicJsonAdapterFactory.of(BaseAction::class.java, "actionType")
                    .withSubtype(ZoneCheckInOutAction::class.java, BaseAction.ActionType.ZONE_CHECK_IN_OUT_ACTION.jsonName)
                    .withSubtype(URLAction::class.java, BaseAction.ActionType.URL_ACTION.jsonName)
                    .withSubtype(MessageAction::class.java, BaseAction.ActionType.MESSAGE_ACTION.jsonName)
                    .withSubtype(ApplicationNotificationAction::class.java, BaseAction.ActionType.APPLICATION_NOTIFICATION.jsonName)

    /**
     * Nine filter kinds keyed by filterType. FilterLinkedHashSetMoshiAdapter reads its List of
     * Filter through this factory, so every element of a filter set is resolved here. withSubtype
     * rejects a repeated label, so two FilterType entries sharing a jsonName would fail when this
     * object initialises.
     */
    val filterAdapterFactory: PolymorphicJsonAdapterFactory<Filter> =
            PolymorphicJsonAdapterFactory.of(Filter::class.java, "filterType")
                    .withSubtype(FenceFilter::class.java, Filter.FilterType.FENCE.jsonName)
                    .withSubtype(BeaconFilter::class.java, Filter.FilterType.BEACON.jsonName)
                    .withSubtype(SequenceFilter::class.java, Filter.FilterType.SEQUENCE.jsonName)
                    .withSubtype(PercentageCrossedFilter::class.java, Filter.FilterType.PERCENTAGE_CROSSED.jsonName)
                    .withSubtype(CalendarDateRangeFilter::class.java, Filter.FilterType.CALENDER_DATE_RANGE.jsonName)
                    .withSubtype(TimeOfDayRangeFilter::class.java, Filter.FilterType.TIME_OF_DAY_RANGE.jsonName)
                    .withSubtype(SpeedFilter::class.java, Filter.FilterType.SPEED.jsonName)
                    .withSubtype(BearingFilter::class.java, Filter.FilterType.BEARING.jsonName)
                    .withSubtype(CompositeFilter::class.java, Filter.FilterType.COMPOSITE.jsonName)

    /**
     * Only Fence and Beacon are recognised under objectType; any other ISpatialObject
     * implementation can be neither written nor read through this factory.
     */
    val spatialObjectAdapterFactory: PolymorphicJsonAdapterFactory<ISpatialObject> =
            PolymorphicJsonAdapterFactory.of(ISpatialObject::class.java, "objectType")
                    .withSubtype(Fence::class.java, ObjectType.FENCE.obName)
                    .withSubtype(Beacon::class.java, ObjectType.BEACON.obName)
}
