// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.geodesy;

import net.sf.geographiclib.Constants;

public final class Datums {
    public static final Datum WGS84 = new Datum(Constants.WGS84_a, Constants.WGS84_f);

    private Datums() {
    }
}
