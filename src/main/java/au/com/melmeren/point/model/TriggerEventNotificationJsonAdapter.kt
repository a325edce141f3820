/*
 * Converts TriggerEventNotification to and from JSON with Moshi, handing each property to a
 * per-type adapter that is built once from the supplied Moshi instance. Reading matches each key
 * against a fixed name table, rejects explicit nulls, and keeps a bit mask of which of the two
 * defaulted properties, deviceInfo and submissionTime, were present. If both were present it calls
 * the constructor directly. Otherwise it looks up the synthetic defaults constructor once, caches
 * it, and passes the mask so the class fills in the missing defaults. Writing always emits all ten
 * properties in one fixed order.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant
import java.lang.reflect.Constructor
import java.util.UUID

class TriggerEventNotificationJsonAdapter(moshi: Moshi) :
        JsonAdapter<TriggerEventNotification>() {

    /**
     * The position of each name here is the index that selectName returns in fromJson. Indices 5
     * and 6 are also the mask bits for deviceInfo and submissionTime, so reordering this list
     * means changing the mask constants too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "notificationType", "appInfo", "triggerEvents", "installRef", "projectId",
            "deviceInfo", "submissionTime", "triggerChainId", "zoneInfo", "retryCount")

    private val notificationTypeAdapter: JsonAdapter<NotificationType> =
            moshi.adapter(NotificationType::class.java, emptySet(), "notificationType")

    private val appInfoAdapter: JsonAdapter<AppInfo> =
            moshi.adapter(AppInfo::class.java, emptySet(), "appInfo")

    private val listOfTriggerEventAdapter: JsonAdapter<List<TriggerEvent>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, TriggerEvent::class.java),
                    emptySet(), "triggerEvents")

    /**
     * One UUID adapter serves installRef, projectId and triggerChainId; the name argument only
     * labels this lookup.
     */
    private val uUIDAdapter: JsonAdapter<UUID> =
            moshi.adapter(UUID::class.java, emptySet(), "installRef")

    private val deviceInfoAdapter: JsonAdapter<DeviceInfo> =
            moshi.adapter(DeviceInfo::class.java, emptySet(), "deviceInfo")


    private val instantAdapter: JsonAdapter<Instant> =
            moshi.adapter(Instant::class.java, emptySet(), "submissionTime")

    private val notificationZoneInfoAdapter: JsonAdapter<NotificationZoneInfo> =
            moshi.adapter(NotificationZoneInfo::class.java, emptySet(), "zoneInfo")

    /**
     * Requested with the primitive int class, because retryCount is a non-null Int in the model.
     */
    private val intAdapter: JsonAdapter<Int> =
            moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "retryCount")

    /**
     * Caches the reflected defaults constructor after its first use. Volatile makes a stored value
     * visible to other threads. Two threads reading it at the same time may both look it up and
     * store the same constructor, which only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<TriggerEventNotification>? = null

    /**
     * Gives a readable label for the adapter in logs and debugging output; 46 is only the
     * builder's starting capacity.
     */
    override fun toString(): String {
        return StringBuilder(46).apply {
            append("GeneratedJsonAdapter(")
            append("TriggerEventNotification")
            append(')')
        }.toString()
    }

    override fun fromJson(reader: JsonReader): TriggerEventNotification? = reader.run {
        beginObject()
        var notificationType: NotificationType? = null
        var appInfo: AppInfo? = null
        var triggerEvents: List<TriggerEvent>? = null
        var installRef: UUID? = null
        var projectId: UUID? = null
        var deviceInfo: DeviceInfo? = null
        var submissionTime: Instant? = null
        var triggerChainId: UUID? = null
        var zoneInfo: NotificationZoneInfo? = null
        var retryCount: Int? = null
        // All bits start set, meaning every defaulted parameter should take its default; each
        // defaulted key that is read clears its own bit.
        var mask0 = -1
        while (hasNext()) {
            // Returns the key's index in options, or -1 when the key is not one of the ten names.
            when (selectName(options)) {
                0 -> {
                    notificationType = notificationTypeAdapter.fromJson(this)
                    // An explicit JSON null fails here at once rather than being treated like an
                    // absent key, so null can never reach the constructor.
                    if (notificationType == null) {
                        throw Util.unexpectedNull("notificationType", "notificationType", this)
                    }
                }
                1 -> {
                    appInfo = appInfoAdapter.fromJson(this)
                    if (appInfo == null) {
                        throw Util.unexpectedNull("appInfo", "appInfo", this)
                    }
                }
                2 -> {
                    triggerEvents = listOfTriggerEventAdapter.fromJson(this)
                    if (triggerEvents == null) {
                        throw Util.unexpectedNull("triggerEvents", "triggerEvents", this)
                    }
                }
                3 -> {
                    installRef = uUIDAdapter.fromJson(this)
                    if (installRef == null) {
                        throw Util.unexpectedNull("installRef", "installRef", this)
                    }
                }
                4 -> {
                    projectId = uUIDAdapter.fromJson(this)
                    if (projectId == null) {
                        throw Util.unexpectedNull("projectId", "projectId", this)
                    }
                }
                5 -> {
                    deviceInfo = deviceInfoAdapter.fromJson(this)
                    if (deviceInfo == null) {
                        throw Util.unexpectedNull("deviceInfo", "deviceInfo", this)
                    }
                    // Clears bit 5 (0x20) to record that deviceInfo was supplied.
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    submissionTime = instantAdapter.fromJson(this)
                    if (submissionTime == null) {
                        throw Util.unexpectedNull("submissionTime", "submissionTime", this)
                    }
                    // Clears bit 6 (0x40) to record that submissionTime was supplied.
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    triggerChainId = uUIDAdapter.fromJson(this)
                    if (triggerChainId == null) {
                        throw Util.unexpectedNull("triggerChainId", "triggerChainId", this)
                    }
                }
                8 -> {
                    zoneInfo = notificationZoneInfoAdapter.fromJson(this)
                    if (zoneInfo == null) {
                        throw Util.unexpectedNull("zoneInfo", "zoneInfo", this)
                    }
                }
                9 -> {
                    retryCount = intAdapter.fromJson(this)
                    if (retryCount == null) {
                        throw Util.unexpectedNull("retryCount", "retryCount", this)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    // Consumes the whole value, including any nested arrays or objects, so the
                    // reader lands on the next key.
                    skipValue()
                }
            }
        }
        // Runs after every key is consumed; the required-property checks below therefore report
        // absent keys, not keys that appear later.
        endObject()
        // -1 with bits 5 and 6 cleared equals 0xffffff9f, so this branch runs only when both
        // defaulted keys were read. The casts below hold because each of those keys was also
        // checked for null. With only deviceInfo present, the mask is 0xffffffdf, which falls
        // through to the reflective path.
        if (mask0 == 0xffffff9f.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST") return TriggerEventNotification(
                    notificationType = notificationType
                            ?: throw Util.missingProperty("notificationType", "notificationType",
                                    reader),
                    appInfo = appInfo ?: throw Util.missingProperty("appInfo", "appInfo", reader),
                    triggerEvents = triggerEvents
                            ?: throw Util.missingProperty("triggerEvents", "triggerEvents", reader),
                    installRef = installRef ?: throw Util.missingProperty("installRef", "installRef", reader),
                    projectId = projectId ?: throw Util.missingProperty("projectId", "projectId", reader),
                    deviceInfo = deviceInfo as DeviceInfo,
                    submissionTime = submissionTime as Instant,
                    triggerChainId = triggerChainId
                            ?: throw Util.missingProperty("triggerChainId", "triggerChainId", reader),
                    zoneInfo = zoneInfo ?: throw Util.missingProperty("zoneInfo", "zoneInfo", reader),
                    retryCount = retryCount ?: throw Util.missingProperty("retryCount", "retryCount", reader)
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor (will reflect on all defaults
            // just in case, but use the mask to ignore all non-default parameters
            @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<TriggerEventNotification> =
                    this@TriggerEventNotificationJsonAdapter.constructorRef
                            ?: TriggerEventNotification::class.java.getDeclaredConstructor(
                                    NotificationType::class.java, AppInfo::class.java,
                                    List::class.java, UUID::class.java, UUID::class.java,
                                    DeviceInfo::class.java, Instant::class.java, UUID::class.java,
                                    NotificationZoneInfo::class.java, Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).apply {
                                // Stores the looked-up constructor so later calls skip
                                // getDeclaredConstructor.
                                this@TriggerEventNotificationJsonAdapter.constructorRef = this
                            }
            // Arguments must follow the parameter order given to getDeclaredConstructor: the ten
            // properties, then the mask, then the null marker. Required properties are still
            // checked here. deviceInfo or submissionTime may be null, but the constructor ignores
            // any parameter whose mask bit is still set and uses its default instead.
            return localConstructor.newInstance(
                    notificationType ?: throw Util.missingProperty("notificationType",
                            "notificationType", reader), appInfo ?: throw Util.missingProperty("appInfo",
                            "appInfo", reader), triggerEvents ?: throw Util.missingProperty("triggerEvents",
                            "triggerEvents", reader), installRef ?: throw Util.missingProperty("installRef",
                            "installRef", reader), projectId ?: throw Util.missingProperty("projectId",
                            "projectId", reader), deviceInfo, submissionTime,
                    triggerChainId ?: throw Util.missingProperty("triggerChainId", "triggerChainId", reader),
                    zoneInfo ?: throw Util.missingProperty("zoneInfo", "zoneInfo", reader),
                    retryCount ?: throw Util.missingProperty("retryCount", "retryCount", reader),
                    mask0,
                    /* DefaultConstructorMarker */ null)
        }
    }

    /**
     * A null value is rejected instead of writing JSON null; callers must wrap the adapter with
     * nullSafe() to allow it. Every property is written, including the defaulted ones, so the
     * output always holds all ten keys, and fromJson reading that output takes the
     * direct-constructor path.
     */
    override fun toJson(writer: JsonWriter, value_: TriggerEventNotification?): Unit = writer.run {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        beginObject()
        name("notificationType")
        // Each value goes through the same adapter that fromJson uses for that key, so the written
        // form matches what the reader accepts.
        notificationTypeAdapter.toJson(this, value_.notificationType)
        name("appInfo")
        appInfoAdapter.toJson(this, value_.appInfo)
        name("triggerEvents")
        listOfTriggerEventAdapter.toJson(this, value_.triggerEvents)
        name("installRef")
        uUIDAdapter.toJson(this, value_.installRef)
        name("projectId")
        uUIDAdapter.toJson(this, value_.projectId)
        name("deviceInfo")
        deviceInfoAdapter.toJson(this, value_.deviceInfo)
        name("submissionTime")
        instantAdapter.toJson(this, value_.submissionTime)
        name("triggerChainId")
        uUIDAdapter.toJson(this, value_.triggerChainId)
        name("zoneInfo")
        notificationZoneInfoAdapter.toJson(this, value_.zoneInfo)
        name("retryCount")
        intAdapter.toJson(this, value_.retryCount)
        // Closes the object opened by beginObject above; the writer stays positioned for whatever
        // the caller writes next.
        endObject()
    }
}
