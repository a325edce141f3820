/*
 * Moshi adapter pair that reads a JSON array of filters into a HashSet and writes a set back as a
 * JSON array.
 */
package au.com.melmeren.point.data

import au.com.melmeren.ruleEngine.model.filter.Filter
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal object FilterLinkedHashSetMoshiAdapter {
    @FromJson
    fun arrayListFromJson(list: List<Filter?>) = HashSet<Filter?>(list)

    @ToJson
    fun hashSetToJson(list: HashSet<Filter?>) = list.toList()
}
