package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.beacon.BeaconListener
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Serves the settings the engines read, from the stored remote config; defaults before any fetch
 * or without a context. Logs nothing, since LogWriter reads it.
 */
internal class SdkSettingsProvider private constructor() {

    /**
     * Volatile, so an update() on one thread is seen by the next settings read on any thread.
     */
    @Volatile
    private var remoteConfig: RemoteConfig? = null

    /**
     * Builds a new PointSdkSettings on every read; with no config, RemoteConfig() defaults are
     * used.
     */
    val settings: PointSdkSettings
        get() = PointSdkSettings(remoteConfig ?: RemoteConfig())

    /** Serves the given config from now on. */
    fun update(remoteConfig: RemoteConfig?) {
        // Null brings back the defaults. Nothing is written to RemoteConfigStorage here.
        this.remoteConfig = remoteConfig
    }

    /**
     * Whether beacons are scanned for: this SDK has no beacon scanner of its own, so only once a
     * scanner outside it has called registerBeaconScanner (the example's stand-in does).
     */
    val isBeaconEnabled: Boolean
        get() = beaconScannerRegistered

    /** Called by a beacon scanner before the rule engine starts; it then hands its readings to [beaconListeners]. */
    fun registerBeaconScanner() {
        // Nothing in this class ever sets it back to false.
        beaconScannerRegistered = true
    }

    /** The listeners each beacon reading and loss is handed to. */
    val beaconListeners: Collection<BeaconListener>
        get() = registeredBeaconListeners

    /** The listeners each location fix is handed to. */
    val locationListeners: Collection<LocationChangeListener>
        get() = registeredLocationListeners

    fun addLocationListener(listener: LocationChangeListener) = registeredLocationListeners.add(listener)

    fun removeLocationListener(listener: LocationChangeListener) = registeredLocationListeners.remove(listener)

    fun addBeaconListener(listener: BeaconListener) = registeredBeaconListeners.add(listener)

    fun removeBeaconListener(listener: BeaconListener) = registeredBeaconListeners.remove(listener)

    /**
     * A snapshot: later update() calls do not change a settings object already read.
     */
    class PointSdkSettings(config: RemoteConfig) {
        val beaconAccuracyThreshold: Double = config.beaconActivationCoefficient
        val beaconRange: Double = config.beaconActivationDistance
        val gpsAccuracyThreshold: Double = config.triggeringOnGpsAccuracyThreshold
        val triggeringOnWifiAccuracyThreshold: Double = config.triggeringOnWifiAccuracyThreshold
        val venueType = config.useCaseType
        val exitBeaconCheckTimeInSecs: Double = config.checkoutTimeAccuracy
        val minimumCheckoutDistance: Double = config.checkoutDistanceAccuracy
        val loggingSettings = LoggingSettings(config.applicationLoggingEnabled)
        val tempoSettings = config.tempo
    }

    class LoggingSettings(val isLoggingEnabled: Boolean)

    companion object {
        /**
         * The listener sets and the scanner flag live in the companion, shared by the single
         * instance.
         */
        private val instance = SdkSettingsProvider()
        /**
         * Copy-on-write, so iterating while listeners are added or removed sees a stable copy.
         * Adding the same listener twice keeps one.
         */
        private val registeredLocationListeners = CopyOnWriteArraySet<LocationChangeListener>()
        private val registeredBeaconListeners = CopyOnWriteArraySet<BeaconListener>()
        @Volatile
        private var beaconScannerRegistered = false
        @Volatile
        private var loaded = false

        /** The provider; the first call with a context loads the stored remote config. */
        fun getInstance(context: Context?): SdkSettingsProvider {
            // A null context skips loading and serves defaults; a later call with a context still
            // loads.
            if (!loaded && context != null) {
                synchronized(this) {
                    // Checked again under the lock, so two first callers load only once.
                    if (!loaded) {
                        instance.remoteConfig = RemoteConfigStorage.load(context)
                        loaded = true
                    }
                }
            }
            return instance
        }

        @JvmStatic
        fun getSettings(context: Context?): PointSdkSettings = getInstance(context).settings
    }
}
