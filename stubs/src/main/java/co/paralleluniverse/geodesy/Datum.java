// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.geodesy;

import co.paralleluniverse.geodesy.vector.ECEFLocation;
import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicMask;

import static java.lang.Math.*;

/**
 * An ellipsoid of semi-major axis a (metres) and flattening f. Angles are radians, lengths metres;
 * distances are geodesics over the ellipsoid, combined with the altitude difference.
 */
public class Datum {
    private final double a;
    private final double f;
    private final double e2;
    private final Geodesic geodesic;

    Datum(double a, double f) {
        this.a = a;
        this.f = f;
        this.e2 = f * (2 - f);
        this.geodesic = new Geodesic(a, f);
    }

    public double getA() {
        return a;
    }

    public double getF() {
        return f;
    }

    /**
     * The radius of curvature in the meridian at the latitude.
     */
    public double getM(double lat) {
        final double w = 1 - e2 * sin(lat) * sin(lat);
        return a * (1 - e2) / (w * sqrt(w));
    }

    /**
     * The radius of curvature in the prime vertical at the latitude.
     */
    public double getN(double lat) {
        return a / sqrt(1 - e2 * sin(lat) * sin(lat));
    }

    public double distance(double lat1, double lng1, double alt1, double lat2, double lng2, double alt2) {
        final double s = geodesic.Inverse(toDegrees(lat1), toDegrees(lng1), toDegrees(lat2), toDegrees(lng2), GeodesicMask.DISTANCE).s12;
        return hypot(s, alt2 - alt1);
    }

    public double distanceNorth(double lat1, double alt1, double lat2, double alt2) {
        return distance(lat1, 0, alt1, lat2, 0, alt2);
    }

    public double distanceEast(double lat, double lng1, double alt1, double lng2, double alt2) {
        return distance(lat, lng1, alt1, lat, lng2, alt2);
    }

    public ECEFLocation geoToECEF(GeoLocation geo) {
        final double lat = geo.getLatitude();
        final double h = geo.getAltitude();
        final double n = getN(lat);
        return new ECEFLocation((n + h) * cos(lat) * cos(geo.getLongitude()), (n + h) * cos(lat) * sin(geo.getLongitude()),
                (n * (1 - e2) + h) * sin(lat));
    }

    /**
     * Fixed-point iteration of tan(lat) = (z + e2 N sin(lat)) / p; finite on the polar axis and at the centre.
     */
    public GeoLocation ecefToGeo(ECEFLocation ecef) {
        final double p = hypot(ecef.getX(), ecef.getY());
        final double z = ecef.getZ();
        double lat = atan2(z, p * (1 - e2));
        for (int i = 0; i < 8; i++)
            lat = atan2(z + e2 * getN(lat) * sin(lat), p);
        final double h = p * cos(lat) + z * sin(lat) - a * a / getN(lat);
        return new GeoLocation(lat, atan2(ecef.getY(), ecef.getX()), h);
    }
}
