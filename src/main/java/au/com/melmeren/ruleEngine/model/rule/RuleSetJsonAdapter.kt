/*
 * Converts RuleSet objects to and from JSON objects with five keys, using one Moshi-supplied
 * adapter per property. Every constructor parameter of RuleSet has a default, so fromJson clears
 * one mask bit for each key it reads. It calls the plain constructor only when all five keys
 * appeared; otherwise it calls the synthetic defaults constructor through reflection, so absent
 * keys get their declared defaults. The reflected constructor is cached in a field that later
 * calls share. toJson writes all five keys in a fixed order.
 */
package au.com.melmeren.ruleEngine.model.rule

import au.com.melmeren.schedule.model.range.DateRange
import au.com.melmeren.model.geo.Geometry
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

class RuleSetJsonAdapter(moshi: Moshi): JsonAdapter<RuleSet>() {
    /**
     * The option index equals the mask bit for each key: rules is 0, validDateRange 1, validArea
     * 2, id 3 and creationTime 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("rules", "validDateRange", "validArea",
            "id", "creationTime")
    /**
     * The element type is given as a parameterized Set of Rule, so the nested Rule values go
     * through whatever Rule adapter the Moshi instance resolves, such as RuleJsonAdapter.
     */
    private val rulesAdapter: JsonAdapter<MutableSet<Rule>> =
            moshi.adapter(Types.newParameterizedType(Set::class.java, Rule::class.java),
            emptySet(), "rules")
    private val validDateRangeAdapter: JsonAdapter<DateRange> =
            moshi.adapter(DateRange::class.java, emptySet(), "validDateRange")
    private val validAreaAdapter: JsonAdapter<Geometry> = moshi.adapter(Geometry::class.java,
            emptySet(), "validArea")
    private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val creationTimeAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java,
            emptySet(), "creationTime")

    @Volatile
    private var constructorRef: Constructor<RuleSet>? = null

    override fun toString(): String {
        // 21 characters for "GeneratedJsonAdapter(", 7 for RuleSet and 1 for ')' make 29.
        val builder = StringBuilder(29)
        builder.append("GeneratedJsonAdapter(").append("RuleSet").append(')')
        return builder.toString()
    }

    override fun fromJson(reader: JsonReader): RuleSet {
        var rules: kotlin.collections.MutableSet<au.com.melmeren.ruleEngine.model.rule.Rule>? = null
        var validDateRange: au.com.melmeren.schedule.model.range.DateRange? = null
        var validArea: au.com.melmeren.model.geo.Geometry? = null
        var id: kotlin.String? = null
        var creationTime: java.util.Date? = null
        // Starting at -1 marks all five parameters as needing defaults until their keys are read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
          
            when (reader.selectName(options)) {
                0 -> {
                    rules = rulesAdapter.fromJson(reader)
                    if (rules == null) {
                        throw Util.unexpectedNull("rules", "rules", reader)
                    }
                    // Each key clears only its own bit; a repeated key clears the same bit again,
                    // and the later value wins.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    validDateRange = validDateRangeAdapter.fromJson(reader)
                    if (validDateRange == null) {
                        throw Util.unexpectedNull("validDateRange", "validDateRange", reader)
                    }
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    validArea = validAreaAdapter.fromJson(reader)
                    // validArea is nullable, so a JSON null is accepted without a check. The bit
                    // is still cleared, and the explicit null is passed on instead of the default.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    id = idAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    creationTime = creationTimeAdapter.fromJson(reader)
                    if (creationTime == null) {
                        throw Util.unexpectedNull("creationTime", "creationTime", reader)
                    }
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffe0 has the low five bits cleared, which is only reached when every key was read.
        // For example, JSON with only id gives -1 AND NOT 8, which is 0xfffffff7, and takes the
        // else branch.
        if (mask0 == 0xffffffe0.toInt()) {
            // All parameters with defaults are set
            return RuleSet(
            rules = rules as MutableSet<Rule>,
            validDateRange = validDateRange as DateRange,
            validArea = validArea,
            id = id as String,
            creationTime = creationTime as Date)
            
        } else {
            // Some defaults are needed, so the synthetic defaults constructor is used
            var localConstructor = this.constructorRef
            if (localConstructor == null) {
                // Parameter types appear as the JVM sees them: MutableSet is erased to Set,
                // followed by the int mask and the marker type.
                localConstructor = RuleSet::class.java.getDeclaredConstructor(Set::class.java,
                    DateRange::class.java, Geometry::class.java, java.lang.String::class.java,
                    Date::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // Parameters whose bits are still set are passed as null here, and the constructor
            // replaces them with their defaults. With only id present, that means a new HashSet, a
            // DateRange starting now with 0.0, no area and the current creation time, while the id
            // is kept.
            return localConstructor!!.newInstance(
            rules,
            validDateRange,
            validArea,
            id,
            creationTime,
            mask0,
            null)
            
        }
    }

    /**
     * The output always contains creationTime, so a later fromJson restores the original timestamp
     * instead of the current time.
     */
    override fun toJson(writer: JsonWriter, value_: RuleSet?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("rules")
        rulesAdapter.toJson(writer, value_.rules)
        writer.name("validDateRange")
        validDateRangeAdapter.toJson(writer, value_.validDateRange)
        writer.name("validArea")
        validAreaAdapter.toJson(writer, value_.validArea)
        writer.name("id")
        idAdapter.toJson(writer, value_.id)
        writer.name("creationTime")
        creationTimeAdapter.toJson(writer, value_.creationTime)
        writer.endObject()
    }
}
