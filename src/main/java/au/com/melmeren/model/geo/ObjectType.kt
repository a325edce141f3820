package au.com.melmeren.model.geo

/**
 * obName is the string form of an object type.
 */
enum class ObjectType(val obName: String) {
    FENCE("fence"),
    BEACON("beacon")
}
