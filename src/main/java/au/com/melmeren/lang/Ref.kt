package au.com.melmeren.lang

/**
 * A mutable holder, so that a callee can hand a value back to its caller (a stop flag, a reason).
 */
class Ref<T>(private var value: T) {
    /**
     * The value last given to set, or the one passed at construction.
     */
    fun get(): T = value

    fun set(value: T) {
        this.value = value
    }
}
