package au.com.melmeren.point.net.engine.lufilter;

import android.os.Build;

import au.com.melmeren.model.geo.Location;
import au.com.melmeren.model.geo.Point;

/**
 * One location fix as the engines evaluate it: the platform location's point, accuracies and
 * altitude, with its time, bearing and speed.
 */
public class LocationFix extends Location {
    private final long time;
    private final float bearing;
    private final float speed;

    public LocationFix(android.location.Location location) {
        setPoint(new Point(location.getLatitude(), location.getLongitude()));
        setAccuracy(location.getAccuracy());
        setAltitude(location.getAltitude());
        // Vertical accuracy exists only from API 26. Before that, or when the fix has none,
        // altitude accuracy stays unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            setAltitudeAccuracy(location.getVerticalAccuracyMeters());
        }
        time = location.getTime();
        bearing = location.getBearing();
        // The platform reports 0 when the fix carries no speed.
        speed = location.getSpeed();
    }

    /** Milliseconds since the epoch. */
    public long getTime() {
        return time;
    }

    public float getBearing() {
        return bearing;
    }

    public float getSpeed() {
        return speed;
    }

    /** Metres between the two fixes' points. */
    public double distanceTo(LocationFix other) {
        // Metres, between the points only; altitude plays no part.
        return getPoint().getDistanceTo(other.getPoint());
    }

    /**
     * Exact point equality with no tolerance, so fixes a millimetre apart count as different.
     */
    public boolean isSameLocation(LocationFix other) {
        return getPoint().equals(other.getPoint());
    }
}
