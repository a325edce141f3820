/*
 * Converts URLAction to and from a JSON object with the string members url and actionType, reading
 * and writing both through one shared String adapter. fromJson notes in a bit mask whether
 * actionType appeared. If it did, fromJson calls the constructor directly; otherwise a cached
 * reflective defaults constructor supplies actionType.
 */
package au.com.melmeren.ruleEngine.model.action

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class URLActionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<URLAction>() {
  /**
   * selectName gives 0 for url, 1 for actionType and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("url", "actionType")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "url")

  /**
   * Looked up on the first read that needs defaults and reused after that.
   */
  @Volatile
  private var constructorRef: Constructor<URLAction>? = null

  override fun fromJson(reader: JsonReader): URLAction {
    var url: String? = null
    var actionType: String? = null
    // All bits start set; bit 1 (value 2) stands for actionType and is cleared once actionType is
    // read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws at once, but an absent url is reported only after the
        // object ends. A repeated key keeps its last value.
        0 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url",
            reader)
        1 -> {
          actionType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("actionType",
              "actionType", reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffd is -1 with only bit 1 cleared, so this is true exactly when actionType was read.
    if (mask0 == 0xfffffffd.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return URLAction(
          url = url ?: throw Util.missingProperty("url", "url", reader),
          actionType = actionType as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor, then return the result
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<URLAction> = this.constructorRef ?:
          URLAction::class.java.getDeclaredConstructor(String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // With bit 1 still set, the constructor replaces the null actionType with its default; the
      // final null fills the marker parameter.
      return localConstructor.newInstance(
          url ?: throw Util.missingProperty("url", "url", reader),
          actionType,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: URLAction?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.name("actionType")
    stringAdapter.toJson(writer, value_.actionType)
    writer.endObject()
  }

  /**
   * 31 is the exact length of the built text.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("URLAction").append(')') }
}
