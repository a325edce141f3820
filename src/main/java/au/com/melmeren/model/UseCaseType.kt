package au.com.melmeren.model

/** The remote config's use case is the venue type. */
typealias UseCaseType = VenueType
