/*
 * Kinds of beacon; the example's simulated scanner reports iBeacon.
 */
package au.com.melmeren.application.model.indoor

enum class BeaconType {
    iBeacon,
    Eddystone
}
