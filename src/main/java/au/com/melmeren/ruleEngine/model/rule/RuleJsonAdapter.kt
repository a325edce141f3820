/*
 * Converts Rule objects to and from JSON objects with the keys name, actions and filter, handing
 * each value to an adapter that the Moshi instance supplies at construction. fromJson accepts keys
 * in any order and skips unknown ones. It records in a bit mask whether actions was present, and
 * that mask decides between the plain Rule constructor and Kotlin's synthetic defaults
 * constructor. The synthetic constructor is found by reflection once, then cached in a field that
 * later calls share. toJson writes the three keys in a fixed order.
 */
package au.com.melmeren.ruleEngine.model.rule

import au.com.melmeren.ruleEngine.model.action.BaseAction
import au.com.melmeren.ruleEngine.model.filter.Filter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RuleJsonAdapter(moshi: Moshi): JsonAdapter<Rule>() {
    /**
     * The index that selectName returns follows this order: 0 is name, 1 is actions and 2 is
     * filter, matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "actions", "filter")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")
    private val actionsAdapter: JsonAdapter<MutableList<BaseAction>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, BaseAction::class.java),
            emptySet(), "actions")
    private val filterAdapter: JsonAdapter<Filter> = moshi.adapter(Filter::class.java, emptySet(),
            "filter")

    @Volatile
    private var constructorRef: Constructor<Rule>? = null

    override fun toString(): String {
        // The capacity fits the result exactly: 21 characters for "GeneratedJsonAdapter(", 4 for
        // Rule and 1 for ')' make 26.
        val builder = StringBuilder(26)
        builder.append("GeneratedJsonAdapter(").append("Rule").append(')')
        return builder.toString()
    }

    override fun fromJson(reader: JsonReader): Rule {
        var name: kotlin.String? = null
        var actions: kotlin.collections.MutableList<au.com.melmeren.ruleEngine.model.action.BaseAction>? =
                null
        var filter: au.com.melmeren.ruleEngine.model.filter.Filter? = null
        // All bits start set, meaning use the default; each parameter with a default clears its
        // own bit when read. Only actions, at bit 1, has a default here.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
          
            // A key that is present with a JSON null value fails at once through unexpectedNull,
            // even for actions, which has a default.
            when (reader.selectName(options)) {
                0 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                }
                1 -> {
                    actions = actionsAdapter.fromJson(reader)
                    if (actions == null) {
                        throw Util.unexpectedNull("actions", "actions", reader)
                    }
                    // Clearing bit 1 records that actions came from the JSON, so the default list
                    // must not replace it.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    filter = filterAdapter.fromJson(reader)
                    if (filter == null) {
                        throw Util.unexpectedNull("filter", "filter", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask equals 0xfffffffd only when actions was read. Name and filter carry no bits
        // because they have no defaults, so their absence is checked separately in both branches.
        if (mask0 == 0xfffffffd.toInt()) {
            // All parameters with defaults are set
            if (name == null) {
                throw Util.missingProperty("name", "name", reader)
            } else if (filter == null) {
                throw Util.missingProperty("filter", "filter", reader)
            }
    
            return Rule(
            name = name,
            actions = actions as MutableList<BaseAction>,
            filter = filter)
            
        } else {
            // Some defaults are needed, so the synthetic defaults constructor is used
            var localConstructor = this.constructorRef
            if (localConstructor == null) {
                // The synthetic constructor takes the three declared parameters, then the int mask
                // and a marker argument. MutableList is erased to List in the JVM signature.
                localConstructor = Rule::class.java.getDeclaredConstructor(java.lang.String::class.java,
                    List::class.java, Filter::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            if (name == null) {
                throw Util.missingProperty("name", "name", reader)
            } else if (filter == null) {
                throw Util.missingProperty("filter", "filter", reader)
            }
    
            // When actions is absent, arguments[1] stays null and mask0 is still -1, so bit 1 is
            // set and the constructor substitutes the declared default ArrayList. The last slot is
            // the marker and is always null.
            val arguments: Array<Any?> = arrayOfNulls(5)
            arguments[0] = name
            arguments[1] = actions
            arguments[2] = filter
            arguments[3] = mask0
            arguments[4] = null
            return localConstructor!!.newInstance(*arguments)
            
        }
    }

    /**
     * Every key is always written, including an empty actions list, so output from this method
     * carries all three fields.
     */
    override fun toJson(writer: JsonWriter, value_: Rule?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("actions")
        actionsAdapter.toJson(writer, value_.actions)
        writer.name("filter")
        filterAdapter.toJson(writer, value_.filter)
        writer.endObject()
    }
}
