/*
 * Converts TriggerEvent.BeaconLostEvent to and from a JSON object using Moshi, with a delegate
 * adapter for each property type fetched once when the adapter is built. fromJson reads keys in
 * any order into local variables and then builds the event. Six properties are required, while
 * eventTime and localEventTime may be absent. A bitmask records which of those two were read, and
 * it picks between calling the primary constructor and calling Kotlin's default-argument
 * constructor, which is found by reflection on first use and cached. toJson writes the same eight
 * keys back in a fixed order.
 */
package au.com.melmeren.point.model

import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant
import java.lang.reflect.Constructor
import java.util.UUID

class TriggerEvent_BeaconLostEventJsonAdapter(moshi: Moshi) : JsonAdapter<TriggerEvent.BeaconLostEvent>() {

	/**
	 * Key names in the order whose indexes fromJson's when branches match, so reordering this list
	 * means renumbering those branches.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of(
			"beaconId", "beaconName", "proximity", "dwellTime", "locations",
			"applicationState", "eventTime", "localEventTime")

	private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(), "beaconId")

	/**
	 * Shared by beaconName and localEventTime, since both are plain strings.
	 */
	private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "beaconName")

	private val proximityAdapter: JsonAdapter<Proximity> = moshi.adapter(Proximity::class.java, emptySet(), "proximity")

	/**
	 * Requested for the primitive long type, matching dwellTime's non-null Long.
	 */
	private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "dwellTime")

	private val listOfRealLocationDetailsAdapter: JsonAdapter<List<RealLocationDetails>> = moshi.adapter(Types.newParameterizedType(List::class.java, RealLocationDetails::class.java), emptySet(), "locations")

	private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java, emptySet(), "applicationState")

	private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java, emptySet(), "eventTime")

	/**
	 * Volatile so a constructor stored by one thread is visible to others; two threads may each do
	 * the lookup once, and the last write wins.
	 */
	@Volatile
	private var constructorRef: Constructor<TriggerEvent.BeaconLostEvent>? = null

	override fun toString(): String {
		return StringBuilder(50)
				.append("GeneratedJsonAdapter(").append("TriggerEvent.BeaconLostEvent").append(')')
				.toString()
	}

	override fun fromJson(reader: JsonReader): TriggerEvent.BeaconLostEvent {
		var localEventTime: String? = null
		var eventTime: Instant? = null
		var applicationState: AppState? = null
		var locations: List<RealLocationDetails>? = null
		var dwellTime: Long? = null
		var proximity: Proximity? = null
		var beaconName: String? = null
		var beaconId: UUID? = null
		// Starts with every bit set; bit 6 (0x40) is cleared when eventTime is read and bit 7
		// (0x80) when localEventTime is read.
		var mask0 = -1
		reader.beginObject()
		while (reader.hasNext()) {
			// selectName gives the key's index in options, or -1 for a key not listed there, whose
			// name and value are both skipped.
			when (reader.selectName(options)) {
				-1 -> {
					reader.skipName()
					reader.skipValue()
				}
				// An explicit JSON null is rejected with unexpectedNull rather than treated as
				// absent, and a repeated key simply overwrites the earlier value; the same holds
				// for every branch below.
				0 -> {
					beaconId = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("beaconId", "beaconId",
							reader)
				}
				1 -> {
					beaconName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("beaconName",
							"beaconName", reader)
				}
				2 -> {
					proximity = proximityAdapter.fromJson(reader) ?: throw Util.unexpectedNull("proximity",
							"proximity", reader)
				}
				3 -> {
					dwellTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dwellTime",
							"dwellTime", reader)
				}
				4 -> {
					locations = listOfRealLocationDetailsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("locations",
							"locations", reader)
				}
				5 -> {
					applicationState = appStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("applicationState",
							"applicationState", reader)
				}
				6 -> {
					eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime",
							"eventTime", reader)
					mask0 = mask0 and 0x40.inv()
				}
				7 -> {
					localEventTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localEventTime",
							"localEventTime", reader)
					mask0 = mask0 and 0x80.inv()
				}
			}
		}
		// With both optional keys read, mask0 is -1 and 0xFFFFFF3F, which is -193, so the first
		// branch runs.
		reader.endObject()
		// Both defaulted properties present: the primary constructor can be called directly
		if (mask0 == (-1 and 0x40.inv() and 0x80.inv())) {
			// The NullPointerException fallbacks for eventTime and localEventTime cannot fire
			// here, because the mask check shows both were read.
			return TriggerEvent.BeaconLostEvent(
					beaconId = beaconId ?: throw Util.missingProperty("beaconId", "beaconId", reader),
					beaconName = beaconName ?: throw Util.missingProperty("beaconName", "beaconName", reader),
					proximity = proximity ?: throw Util.missingProperty("proximity", "proximity", reader),
					dwellTime = dwellTime ?: throw Util.missingProperty("dwellTime", "dwellTime", reader),
					locations = locations ?: throw Util.missingProperty("locations", "locations", reader),
					applicationState = applicationState ?: throw Util.missingProperty("applicationState", "applicationState", reader),
					eventTime = eventTime ?: throw NullPointerException("null cannot be cast to non-null type org.threeten.bp.Instant"),
					localEventTime = localEventTime ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
			)
		} else {
			// Kotlin's default-argument constructor takes the eight properties, then an int mask,
			// then a marker; its lookup is cached in constructorRef.
			@Suppress("UNCHECKED_CAST")
			val localConstructor: Constructor<TriggerEvent.BeaconLostEvent> = this.constructorRef ?:
			TriggerEvent.BeaconLostEvent::class.java.getDeclaredConstructor(UUID::class.java, String::class.java,
					Proximity::class.java, Long::class.javaPrimitiveType, List::class.java, AppState::class.java,
					Instant::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
				this.constructorRef = it
			}
			// A set mask bit makes the constructor use that parameter's default value. For
			// example, if only eventTime was read, mask0 is 0xFFFFFFBF: bit 7 stays set, so
			// localEventTime gets its default and the null passed for it is ignored. The final
			// null fills the marker slot.
			return localConstructor.newInstance(
					beaconId ?: throw Util.missingProperty("beaconId", "beaconId", reader),
					beaconName ?: throw Util.missingProperty("beaconName", "beaconName", reader),
					proximity ?: throw Util.missingProperty("proximity", "proximity", reader),
					dwellTime ?: throw Util.missingProperty("dwellTime", "dwellTime", reader),
					locations ?: throw Util.missingProperty("locations", "locations", reader),
					applicationState ?: throw Util.missingProperty("applicationState", "applicationState", reader),
					eventTime,
					localEventTime,
					mask0,
					null
			)
		}
	}

	/**
	 * Keys are written under the same names as options, so the output can be read back by
	 * fromJson.
	 */
	override fun toJson(writer: JsonWriter, value: TriggerEvent.BeaconLostEvent?) {
		if (value === null) {
			// A null value is refused; callers needing nullable output wrap this adapter with
			// nullSafe().
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("beaconId")
		uUIDAdapter.toJson(writer, value.beaconId)
		writer.name("beaconName")
		stringAdapter.toJson(writer, value.beaconName)
		writer.name("proximity")
		proximityAdapter.toJson(writer, value.proximity)
		writer.name("dwellTime")
		longAdapter.toJson(writer, value.dwellTime)
		writer.name("locations")
		listOfRealLocationDetailsAdapter.toJson(writer, value.locations)
		writer.name("applicationState")
		appStateAdapter.toJson(writer, value.applicationState)
		writer.name("eventTime")
		instantAdapter.toJson(writer, value.eventTime)
		writer.name("localEventTime")
		stringAdapter.toJson(writer, value.localEventTime)
		writer.endObject()
	}
}
