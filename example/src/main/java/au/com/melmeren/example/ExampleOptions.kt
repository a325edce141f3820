package au.com.melmeren.example

import android.content.Context
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.ServiceManager

/**
 * What example/run.sh asks of the app besides initialising (README, "Run the example"):
 * event metadata (`example.metaData`, "key=value,key=value"), a reset after initialising
 * (`example.reset`), and an exception thrown in the SDK's callback (`example.crash`).
 */
internal object ExampleOptions {
    /**
     * An unset property reads as empty, so every option stays off unless given a non-empty value.
     */
    private fun option(name: String) = System.getProperty(name).orEmpty()

    fun beforeInitialize(context: Context) {
        val manager = ServiceManager.getInstance(context)
        println("APP install ref: " + manager.installRef)
        // Each pair splits at its first "=", so "a=b=c" gives key "a" and value "b=c". A pair
        // without "=" uses the whole text as both key and value. A repeated key keeps its last
        // value.
        option("example.metaData").takeIf { it.isNotEmpty() }?.let { pairs ->
            manager.setCustomEventMetaData(pairs.split(",").associate { it.substringBefore("=") to it.substringAfter("=") })
        }
    }

    fun afterInitialize(context: Context, error: BDError?) {
        if (error == null && option("example.reset").isNotEmpty()) {
            ServiceManager.getInstance(context).reset { println("APP reset finished") }
        }
        // Thrown whether or not initialisation succeeded.
        if (option("example.crash").isNotEmpty()) {
            throw IllegalStateException("thrown by the app in the SDK's initialization callback")
        }
    }
}
