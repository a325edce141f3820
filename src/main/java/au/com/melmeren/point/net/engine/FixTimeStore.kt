package au.com.melmeren.point.net.engine

import android.annotation.SuppressLint
import android.content.Context

/** How accurate a fix is, as the fix-time store keeps them apart. */
internal enum class FixAccuracy { HIGH, LOW }

/**
 * Keeps the time of the last fix of each accuracy; the location pipeline writes it, check-in reads
 * when the last high-accuracy fix came.
 */
internal class FixTimeStore private constructor(context: Context) {
    /**
     * The keys are the enum names, so renaming HIGH or LOW loses the stored times.
     */
    private val prefs = context.getSharedPreferences("au.com.melmeren.point.fix_time", Context.MODE_PRIVATE)

    /** Milliseconds since the epoch, 0 when no such fix has come. */
    fun getLastFixTime(accuracy: FixAccuracy): Long = prefs.getLong(accuracy.name, 0L)

    /**
     * A time of 0 reads back the same as no fix at all.
     */
    fun setLastFixTime(accuracy: FixAccuracy, time: Long) = prefs.edit().putLong(accuracy.name, time).apply()

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: FixTimeStore? = null

        fun getInstance(context: Context): FixTimeStore = instance ?: synchronized(this) {
            instance ?: FixTimeStore(context.applicationContext).also { instance = it }
        }
    }
}
