// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.geodesy;

/**
 * A geodetic position: latitude and longitude in radians, altitude in metres.
 */
public class GeoLocation {
    private final double latitude;
    private final double longitude;
    private final double altitude;

    public GeoLocation(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
