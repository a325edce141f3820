package au.com.melmeren.example

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.BluedotServiceReceiver
import au.com.melmeren.point.net.engine.TempoTrackingReceiver
import au.com.melmeren.point.net.engine.InitializationResultListener
import au.com.melmeren.point.net.engine.ServiceManager

/**
 * The example app: listens to the SDK's broadcasts, initialises the SDK with its project id and
 * prints what it hears.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listen(ExampleServiceReceiver(), BluedotServiceReceiver.ACTION_BLUEDOT_SERVICE)
        listen(ExampleTempoReceiver(), TempoTrackingReceiver.ACTION_TEMPO)
        val projectId = System.getProperty("example.projectId", KNOWN_PROJECT_ID)
        ExampleOptions.beforeInitialize(this)
        ServiceManager.getInstance(this).initialize(projectId, object : InitializationResultListener {
            override fun onInitializationFinished(error: BDError?) {
                println("APP initialization: " + (error?.toString() ?: "success"))
                ExampleOptions.afterInitialize(this@MainActivity, error)
            }
        })
    }

    private fun listen(receiver: BroadcastReceiver, action: String) {
        ContextCompat.registerReceiver(applicationContext, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    companion object {
        const val KNOWN_PROJECT_ID = "4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11"
    }
}
