package au.com.melmeren.point.net.engine

/** The schema version of the SDK's own SQLite store (LocalDataStore). */
internal object DatabaseConfig {
    /**
     * Only raise it: by default, a store opened below its on-disk version fails.
     */
    const val DATABASE_VERSION = 1
}
