/*
 * Holds a serializable geographic position: a Point plus altitude and accuracy values, set and
 * read through plain accessors. equals and hashCode both use only point, altitude and accuracy, so
 * altitudeAccuracy never affects equality or hashing.
 */
package au.com.melmeren.model.geo;

import java.io.Serializable;

public class Location implements Serializable {
    private float accuracy;
    private double altitude;
    private float altitudeAccuracy;
    private Point point;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Location)) return false;

        Location location = (Location) o;

        // A null point equals only another null point; otherwise Point.equals decides.
        if (point != null ? !point.equals(location.point) : location.point != null) return false;
        if (Double.compare(location.altitude, altitude) != 0) return false;
        return Float.compare(location.accuracy, accuracy) == 0;

    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getAltitudeAccuracy() {
        return altitudeAccuracy;
    }

    public Point getPoint() {
        return point;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = point != null ? point.hashCode() : 0;
        // Both +0.0f and -0.0f accuracy hash to 0, though Float.compare in equals tells them
        // apart.
        result = 31 * result + (accuracy != +0.0f ? Float.floatToIntBits(accuracy) : 0);
        temp = Double.doubleToLongBits(altitude);
        // Folds the 64-bit altitude bits into an int by xoring the high half onto the low half.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setAltitudeAccuracy(float altitudeAccuracy) {
        this.altitudeAccuracy = altitudeAccuracy;
    }

    public void setPoint(Point point) {
        this.point = point;
    }
}
