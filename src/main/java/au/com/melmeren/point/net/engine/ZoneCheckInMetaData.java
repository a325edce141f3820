/*
 * A plain mutable holder: every field starts null, and each getter returns whatever its setter
 * last stored, with no checks, defaults or copies. Being package-private, the type can only be
 * named by code in this package.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.indoor.Beacon;
import au.com.melmeren.point.net.engine.lufilter.LocationFix;

/**
 * What a check-in is reported with: the zone, the fix, and the fence or the beacon that was hit
 * (the other stays null).
 */
class ZoneCheckInMetaData {
    private ZoneInfo zoneInfo;
    private LocationFix location;
    /**
     * Stored apart from zoneInfo, so setting one does not fill the other.
     */
    private String zoneName;
    private Fence fence;
    /**
     * Stored apart from fence: setFence leaves it untouched, so the two can disagree.
     */
    private String fenceId;
    private String applicationId;
    private Beacon beacon;
    private Proximity proximity;
    /**
     * Stored apart from beacon in the same way, with nothing tying it to the beacon that was set.
     */
    private String beaconId;

    public ZoneInfo getZoneInfo() { return zoneInfo; }
    public void setZoneInfo(ZoneInfo zoneInfo) { this.zoneInfo = zoneInfo; }
    public LocationFix getLocation() { return location; }
    public void setLocation(LocationFix location) { this.location = location; }
    public String getZoneName() { return zoneName; }
    public void setZoneName(String zoneName) { this.zoneName = zoneName; }
    public Fence getFence() { return fence; }
    public void setFence(Fence fence) { this.fence = fence; }
    public String getFenceId() { return fenceId; }
    public void setFenceId(String fenceId) { this.fenceId = fenceId; }
    public String getApplicationId() { return applicationId; }
    public void setApplicationId(String applicationId) { this.applicationId = applicationId; }
    public Beacon getBeacon() { return beacon; }
    public void setBeacon(Beacon beacon) { this.beacon = beacon; }
    public Proximity getProximity() { return proximity; }
    public void setProximity(Proximity proximity) { this.proximity = proximity; }
    public String getBeaconId() { return beaconId; }
    public void setBeaconId(String beaconId) { this.beaconId = beaconId; }
}
