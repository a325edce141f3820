package au.com.melmeren.process.geo.json

import au.com.melmeren.model.geo.Point

/**
 * Converts between GeoJSON positions ([longitude, latitude]) and Points.
 */
object GeoJsonAdapter {

    class PointCodec {
        /** Decodes a position [lon, lat]; a Point given as it is, or wrapped in a list, is taken too. */
        fun decode(position: List<Any?>): Point {
            val first = position.firstOrNull()
            // A Point is taken as a new Point with the same latitude and longitude.
            if (first is Point) return Point(first.latitude, first.longitude)
            if (first is List<*>) return decode(first)
            // GeoJSON puts longitude first, so index 1 is the latitude. Elements past the second,
            // such as altitude, are ignored.
            return Point((position[1] as Number).toDouble(), (position[0] as Number).toDouble())
        }

        fun encode(point: Point): List<Double> = point.geoJsonCoordinates.asList()
    }

    class PointFactory {
        /**
         * Same order: position[0] is longitude and position[1] is latitude.
         */
        fun createPoint(position: List<Double>): Point = Point(position[1], position[0])
    }

    class PointListConverter {
        /** Positions to a mutable list of Points, or Points to positions. */
        fun convert(items: List<*>): List<Any> = items.mapTo(ArrayList()) { item ->
            if (item is Point) pointCodec.encode(item) else pointCodec.decode(item as List<Any?>)
        }
    }

    val pointCodec = PointCodec()
    val pointFactory = PointFactory()
    val pointListConverter = PointListConverter()
}
