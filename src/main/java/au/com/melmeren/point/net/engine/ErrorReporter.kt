package au.com.melmeren.point.net.engine

/** Takes an error the SDK reports, to hand it on (for Tempo: to the app's TempoTrackingReceiver). */
fun interface ErrorReporter { fun report(error: BDError); companion object }
