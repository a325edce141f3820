package au.com.melmeren.point.background

/** Why a rules download was asked for. */
internal enum class DownloadSource {
    /** Geo-triggering started. */
    START,

    /** The next page of a rule set. */
    PAGING
}
