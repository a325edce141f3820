/*
 * Converts BearingFilter to and from JSON with Moshi. fromJson reads known names through per-type
 * adapters and skips unknown ones. It records in a bitmask which constructor arguments appeared,
 * so the missing ones take their Kotlin defaults. cachedCriterionProviderKeys and lastEvaluation
 * are not constructor arguments, so they are assigned after construction. toJson writes the same
 * six names, so its output reads back in; id and name are not written, so a decoded filter gets a
 * fresh id.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class BearingFilterJsonAdapter(moshi: Moshi) : JsonAdapter<BearingFilter>() {
  /**
   * The index of each name here is its case number in the when block of fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("fromAngle", "toAngle",
      "filterType", "criterionProviderKey", "cachedCriterionProviderKeys", "lastEvaluation")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "fromAngle")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "filterType")

  private val stringSetAdapter: JsonAdapter<Set<String>> =
      moshi.adapter(Types.newParameterizedType(Set::class.java, String::class.java), emptySet(),
      "cachedCriterionProviderKeys")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "lastEvaluation")

  /**
   * The reflective lookup of the default-argument constructor is cached. Concurrent first calls
   * may each look it up and store the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<BearingFilter>? = null

  override fun fromJson(reader: JsonReader): BearingFilter {
    // The doubles start at 0.0 rather than null because they go to primitive parameters. Those
    // parameters reject null even when the mask tells the constructor to use its default.
    var fromAngle: Double? = 0.0
    var toAngle: Double? = 0.0
    var filterType: String? = null
    var criterionProviderKey: String? = null
    var cachedCriterionProviderKeys: Set<String>? = null
    var lastEvaluation: Boolean? = null
    // All bits set means every argument is missing. Bits 0 to 3 stand for fromAngle, toAngle,
    // filterType and criterionProviderKey, and each bit is cleared when its name is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for any known name throws instead of falling back to a default.
          fromAngle = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fromAngle",
              "fromAngle", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          toAngle = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("toAngle", "toAngle",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          filterType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("filterType",
              "filterType", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          criterionProviderKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "criterionProviderKey", "criterionProviderKey", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          cachedCriterionProviderKeys = stringSetAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("cachedCriterionProviderKeys", "cachedCriterionProviderKeys",
              reader)
        }
        5 -> {
          lastEvaluation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "lastEvaluation", "lastEvaluation", reader)
        }
      }
    }
    reader.endObject()
    // When the low four bits are all cleared, every argument was present and the normal
    // constructor is used. Otherwise the synthetic constructor is used: with only fromAngle and
    // filterType read, mask0 is 0xfffffffa, so it uses defaults for toAngle and
    // criterionProviderKey.
    val result = if (mask0 == 0xfffffff0.toInt()) {
      BearingFilter(
          fromAngle = fromAngle!!,
          toAngle = toAngle!!,
          filterType = filterType as String,
          criterionProviderKey = criterionProviderKey as String
      )
    } else {
      val localConstructor = constructorRef
      if (localConstructor == null) {
        val constructor = BearingFilter::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
            Double::class.javaPrimitiveType, String::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        constructorRef = constructor
        constructor
      } else {
        localConstructor
      }.newInstance(fromAngle, toAngle, filterType,
          criterionProviderKey, mask0, null)
    }
    // Fields absent from the JSON keep the values set during construction: an empty set and false.
    result.cachedCriterionProviderKeys = cachedCriterionProviderKeys ?:
        result.cachedCriterionProviderKeys
    result.lastEvaluation = lastEvaluation ?: result.lastEvaluation
    return result
  }

  override fun toJson(writer: JsonWriter, value: BearingFilter?) {
    // To write null values, wrap the adapter with nullSafe.
    if (value == null) {
      throw NullPointerException("value_" + " was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fromAngle")
    doubleAdapter.toJson(writer, value.fromAngle)
    writer.name("toAngle")
    doubleAdapter.toJson(writer, value.toAngle)
    writer.name("filterType")
    stringAdapter.toJson(writer, value.filterType)
    writer.name("criterionProviderKey")
    stringAdapter.toJson(writer, value.criterionProviderKey)
    writer.name("cachedCriterionProviderKeys")
    stringSetAdapter.toJson(writer, value.cachedCriterionProviderKeys)
    writer.name("lastEvaluation")
    booleanAdapter.toJson(writer, value.lastEvaluation)
    writer.endObject()
  }

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("BearingFilter").append(')')
  }
}
