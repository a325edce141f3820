package au.com.melmeren.example

import android.app.Activity
import android.os.Bundle
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.InitializationResultListener
import au.com.melmeren.point.net.engine.ServiceManager

/**
 * The example app: initialises the SDK with its project id and prints the outcome.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val projectId = System.getProperty("example.projectId", KNOWN_PROJECT_ID)
        ServiceManager.getInstance(this).initialize(projectId, object : InitializationResultListener {
            override fun onInitializationFinished(error: BDError?) {
                println("APP initialization: " + (error?.toString() ?: "success"))
            }
        })
    }

    companion object {
        const val KNOWN_PROJECT_ID = "4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11"
    }
}
