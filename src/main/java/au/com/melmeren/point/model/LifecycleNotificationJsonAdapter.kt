/*
 * Converts LifecycleNotification to and from a JSON object using Moshi, handing each field to a
 * per-type adapter that is fetched once from the Moshi instance in the constructor. Reading
 * matches keys by their options index, skips unknown keys, and records in mask0 whether
 * notificationType and submissionTime appeared. That record picks either the plain constructor or
 * a reflective defaults constructor, which is cached in constructorRef. Writing emits all eight
 * keys in a fixed order.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.UUID
import org.threeten.bp.Instant

/**
 * [JsonAdapter] for [LifecycleNotification].
 */
class LifecycleNotificationJsonAdapter(moshi: Moshi) : JsonAdapter<LifecycleNotification>() {
    /**
     * Positions in this list are the indices selectName returns, so the when branches in fromJson
     * must keep the same order; reordering one without the other would assign values to the wrong
     * fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("notificationType",
            "appInfo", "triggerEvents", "installRef", "deviceInfo", "projectId",
            "submissionTime", "retryCount")

    private val notificationTypeAdapter: JsonAdapter<NotificationType> =
            moshi.adapter(NotificationType::class.java, emptySet(), "notificationType")

    private val appInfoAdapter: JsonAdapter<AppInfo> =
            moshi.adapter(AppInfo::class.java, emptySet(), "appInfo")

    private val listOfTriggerEventAdapter: JsonAdapter<List<TriggerEvent>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, TriggerEvent::class.java),
                        emptySet(), "triggerEvents")
    /**
     * This single UUID adapter also reads and writes projectId, so both keys share one instance.
     */
    private val uuidAdapter: JsonAdapter<UUID> =
            moshi.adapter(UUID::class.java, emptySet(), "installRef")
    private val deviceInfoAdapter: JsonAdapter<DeviceInfo> =
            moshi.adapter(DeviceInfo::class.java, emptySet(), "deviceInfo")
    private val instantAdapter: JsonAdapter<Instant> =
            moshi.adapter(Instant::class.java, emptySet(), "submissionTime")
    private val intAdapter: JsonAdapter<Int> =
            moshi.adapter(Int::class.java, emptySet(), "retryCount")

    override fun toString(): String {
        // Capacity 43 is the exact final length: 21 characters of prefix, 21 of the class name and
        // the closing parenthesis.
        return StringBuilder(43)
                .append("GeneratedJsonAdapter(")
                .append("LifecycleNotification").append(')')
                .toString()
    }

    /**
     * Cached constructor that takes the defaults mask
     */
    @Volatile
    private var constructorRef: Constructor<LifecycleNotification>? = null

    override fun fromJson(reader: JsonReader): LifecycleNotification {
        var notificationType: NotificationType? = null
        var appInfo: AppInfo? = null
        var triggerEvents: List<TriggerEvent>? = null
        var installRef: UUID? = null
        var deviceInfo: DeviceInfo? = null
        var projectId: UUID? = null
        var submissionTime: Instant? = null
        var retryCount: Int? = null
        // Every bit starts set; reading notificationType clears bit 0 and reading submissionTime
        // clears bit 6, so a bit still set later tells the defaults constructor to use that
        // parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null throws at once via unexpectedNull, while an absent key
                    // is only caught after endObject via missingProperty; a repeated key simply
                    // overwrites the earlier value.
                    notificationType = notificationTypeAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("notificationType", "notificationType", reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> appInfo = appInfoAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("appInfo", "appInfo", reader)
                2 -> triggerEvents = listOfTriggerEventAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("triggerEvents", "triggerEvents",
                                                reader)
                3 -> installRef = uuidAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("installRef", "installRef", reader)
                4 -> deviceInfo = deviceInfoAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("deviceInfo", "deviceInfo", reader)
                5 -> projectId = uuidAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("projectId", "projectId", reader)
                6 -> {
                    submissionTime = instantAdapter.fromJson(reader) ?: throw
                                Util.unexpectedNull("submissionTime",
                                            "submissionTime", reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> retryCount = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("retryCount", "retryCount", reader)
            }
        }
        reader.endObject()
        // True only when both masked fields were read: with both present, mask0 is ~0x1 & ~0x40 =
        // ~0x41; with submissionTime absent, it stays ~0x1 and the else branch runs.
        if (mask0 == 0x00000041.inv()) {

            // The mask check proves notificationType and submissionTime were set, so their casts
            // cannot fail; the other six fields still throw missingProperty if absent.
            return LifecycleNotification(
                notificationType as NotificationType,
                appInfo ?: throw Util.missingProperty("appInfo", "appInfo", reader),
                triggerEvents ?: throw Util.missingProperty("triggerEvents",
                        "triggerEvents", reader),
                installRef ?: throw Util.missingProperty("installRef", "installRef", reader),
                deviceInfo ?: throw Util.missingProperty("deviceInfo", "deviceInfo", reader),
                projectId ?: throw Util.missingProperty("projectId", "projectId", reader),
                submissionTime as Instant,
                retryCount ?: throw Util.missingProperty("retryCount", "retryCount", reader))
        } else {
            // The constructor taking ten parameters plus the marker is Kotlin's synthetic defaults
            // constructor; it is looked up only while the volatile cache is empty, and two threads
            // may both look it up before either stores it.
            val constructor = this.constructorRef ?: LifecycleNotification::class.java.getDeclaredConstructor(
                    NotificationType::class.java, AppInfo::class.java, List::class.java, UUID::class.java,
                    DeviceInfo::class.java, UUID::class.java, Instant::class.java,
                    Int::class.java, UUID::class.java, Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            // An absent notificationType or submissionTime is passed as null with its mask bit
            // set, so its default replaces it; the ninth argument, a UUID not read from JSON, gets
            // null and keeps its bit set from the initial -1.
            return constructor.newInstance(
                    notificationType,
                    appInfo ?: throw Util.missingProperty("appInfo", "appInfo", reader),
                    triggerEvents ?: throw Util.missingProperty("triggerEvents", "triggerEvents", reader),
                    installRef ?: throw Util.missingProperty("installRef", "installRef", reader),
                    deviceInfo ?: throw Util.missingProperty("deviceInfo", "deviceInfo", reader),
                    projectId ?: throw Util.missingProperty("projectId", "projectId", reader),
                    submissionTime,
                    retryCount ?: throw Util.missingProperty("retryCount", "retryCount", reader),
                    null,
                    mask0,
                    null)
        }
    }

    /**
     * A null value is rejected rather than written as JSON null; each field is written under its
     * key in the same order as options.
     */
    override fun toJson(writer: JsonWriter, notification: LifecycleNotification?) {
        if (notification == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("notificationType")
        notificationTypeAdapter.toJson(writer, notification.notificationType)
        writer.name("appInfo")
        appInfoAdapter.toJson(writer, notification.appInfo)
        writer.name("triggerEvents")
        listOfTriggerEventAdapter.toJson(writer, notification.triggerEvents)
        writer.name("installRef")
        uuidAdapter.toJson(writer, notification.installRef)
        writer.name("deviceInfo")
        deviceInfoAdapter.toJson(writer, notification.deviceInfo)
        writer.name("projectId")
        uuidAdapter.toJson(writer, notification.projectId)
        writer.name("submissionTime")
        instantAdapter.toJson(writer, notification.submissionTime)
        writer.name("retryCount")
        intAdapter.toJson(writer, notification.retryCount)
        writer.endObject()
    }
}
