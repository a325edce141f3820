package au.com.melmeren.point.net.engine

/** LocalDataStore could not write a row. */
internal class DataStoreException(message: String) : Exception(message)
