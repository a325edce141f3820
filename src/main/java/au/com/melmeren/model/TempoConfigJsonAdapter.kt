/*
 * Reads and writes TempoConfig as a two-key JSON object through one shared Int adapter. fromJson
 * records in a bit mask which keys appeared. With both present it calls the constructor directly;
 * otherwise it passes the mask to a cached reflective constructor so absent keys take their
 * defaults. toJson always writes both keys.
 */
package au.com.melmeren.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TempoConfigJsonAdapter(moshi: Moshi) : JsonAdapter<TempoConfig>() {

    /**
     * Index 0 clears mask bit value 1, and index 1 clears bit value 2.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("tempoTimeoutPeriod", "tempoUpdateInterval")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter<Int>(
            Int::class.javaPrimitiveType,
            emptySet(),
            "tempoTimeoutPeriod"
        )

    @Volatile
    private var constructorRef: Constructor<TempoConfig>? = null

    override fun fromJson(reader: JsonReader): TempoConfig? = reader.run {
        var tempoTimeoutPeriod: Int? = 0
        var tempoUpdateInterval: Int? = 0
        var mask = -1

        beginObject()
        while (hasNext()) {
            when (selectName(options)) {
                0 -> {
                    // A present but null value throws instead of using the default; only an absent
                    // key is defaulted.
                    tempoTimeoutPeriod = intAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "tempoTimeoutPeriod", "tempoTimeoutPeriod", this
                        )
                    mask = mask and 1.inv()
                }
                1 -> {
                    tempoUpdateInterval = intAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "tempoUpdateInterval", "tempoUpdateInterval", this
                        )
                    mask = mask and 2.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    skipValue()
                }
            }
        }
        endObject()
        // -4 is -1 with bits 0 and 1 cleared, meaning both keys were read. For example,
        // {"tempoTimeoutPeriod": 600} leaves mask -2, so the else branch gives 600 and the default
        // 60. An empty object leaves -1, giving 1800 and 60.
        if (mask == -4) {
            TempoConfig(
                tempoTimeoutPeriod = tempoTimeoutPeriod!!,
                tempoUpdateInterval = tempoUpdateInterval!!
            )
        } else {
            // The constructor takes two field Ints, then the mask Int, then the default-arguments
            // marker.
            val localConstructor: Constructor<TempoConfig> = constructorRef ?:
            TempoConfig::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType, 
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, 
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).apply {
                this@TempoConfigJsonAdapter.constructorRef = this
            }
            localConstructor.newInstance(tempoTimeoutPeriod, tempoUpdateInterval, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: TempoConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.run {
            beginObject()
            name("tempoTimeoutPeriod")
            intAdapter.toJson(writer, value_.tempoTimeoutPeriod)
            name("tempoUpdateInterval")
            intAdapter.toJson(writer, value_.tempoUpdateInterval)
            endObject()
        }
    }

    /**
     * 33 is the exact length: 21 + 11 + 1 characters.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("TempoConfig").append(')')
    }
}
