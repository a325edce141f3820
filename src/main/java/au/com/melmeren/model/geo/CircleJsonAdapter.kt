/*
 * Moshi adapter that reads and writes a Circle as a JSON object with center and radius members.
 * fromJson records which members it saw in a bit mask. When both are present it calls the primary
 * constructor; otherwise it calls the Kotlin default-arguments constructor through reflection, so
 * absent members get their declared defaults. toJson writes both members and rejects a null
 * circle.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CircleJsonAdapter(moshi: Moshi) : JsonAdapter<Circle>() {
    private val options: JsonReader.Options = JsonReader.Options.of("center", "radius")

    private val centerAdapter: JsonAdapter<Point> =
            moshi.adapter(Point::class.java, emptySet(), "center")

    private val radiusAdapter: JsonAdapter<Double> =
            moshi.adapter(Double::class.java, emptySet(), "radius")

    /**
     * Looked up once and cached; it is volatile so other threads see the cached constructor, and a
     * race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Circle>? = null

    override fun toString(): String = buildString(28) {
             append("GeneratedJsonAdapter(").append("Circle").append(')') }

    override fun fromJson(reader: JsonReader): Circle {
        var center: Point? = null
        // This 0.0 reaches the constructor but is ignored while bit 1 of mask is still set.
        var radius: Double = 0.0
        // Each property read clears its bit; -4 means both were present
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    center = centerAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("center", "center", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    radius = radiusAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("radius", "radius", reader)
                    mask = mask and 2.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (mask == -4) {
            return Circle(
                    center = center as Point,
                    radius = radius
            )
        }
        // Missing properties take the constructor defaults
        val localConstructor: Constructor<Circle> = this.constructorRef
                ?: Circle::class.java.getDeclaredConstructor(
                        Point::class.java,
                        Double::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
        // For example, when only center is present the mask is -1 and not 1 = -2, so bit 1 stays
        // set and radius takes its default of 0.0. The trailing null fills the marker parameter.
        return localConstructor.newInstance(center, radius, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: Circle?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("center")
        centerAdapter.toJson(writer, value.center)
        writer.name("radius")
        radiusAdapter.toJson(writer, value.radius)
        writer.endObject()
    }
}
