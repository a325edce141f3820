package au.com.melmeren.example

import android.content.Context
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.BluedotServiceReceiver
import au.com.melmeren.point.net.engine.TempoService
import au.com.melmeren.point.net.engine.TempoTrackingReceiver

/** Prints the errors the SDK's services report. */
class ExampleServiceReceiver : BluedotServiceReceiver() {
    override fun onBluedotServiceError(error: BDError, context: Context) {
        println("APP service error: $error")
    }
}

/** Prints why Tempo stopped. */
class ExampleTempoReceiver : TempoTrackingReceiver() {
    override fun tempoStoppedWithError(error: BDError, context: Context) {
        println("APP tempo stopped: $error, running=${TempoService.isRunning(context)}")
    }
}
