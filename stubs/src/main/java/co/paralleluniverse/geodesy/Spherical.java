// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.geodesy;

import static java.lang.Math.*;

/**
 * Destinations on a sphere of the given radius (metres); angles in radians.
 */
public final class Spherical {
    public static double destNorth(double radius, double distance, double lat) {
        return lat + distance / radius;
    }

    /**
     * lng plus the widest longitude reached by the circle of the distance around a point at lat;
     * a circle that reaches a pole covers every longitude.
     */
    public static double destEast(double radius, double distance, double lat, double lng) {
        final double d = distance / radius;
        if (d >= PI / 2 - abs(lat))
            return lng + PI;
        return lng + asin(sin(d) / cos(lat));
    }

    private Spherical() {
    }
}
