/*
 * Builds one shared Moshi instance combining the polymorphic factories, the custom adapters, an
 * RFC 3339 Date adapter and reflective Kotlin class support.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date

object MoshiProvider {

    /**
     * Moshi consults adapters in the order they were added, so KotlinJsonAdapterFactory comes last
     * as the reflective fallback for classes none of the earlier entries handle.
     */
    val moshi: Moshi = Moshi.Builder()
            .add(PolymorphicAdapters.triggerEventAdapterFactory)
            .add(PolymorphicAdapters.geometryAdapterFactory)
            .add(PolymorphicAdapters.filterAdapterFactory)
            .add(PolymorphicAdapters.actionAdapterFactory)
            .add(PolymorphicAdapters.spatialObjectAdapterFactory)
            .add(InstantAdapter)
            .add(StopReasonAdapter)
            .add(UuidAdapter)
            .add(UrlAdapter)
            .add(FilterLinkedHashSetMoshiAdapter)
            .add(Date::class.java, Rfc3339DateJsonAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
}
