// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.geodesy.vector;

/**
 * Earth-centred, Earth-fixed coordinates in metres.
 */
public class ECEFLocation extends CartLocation {
    public ECEFLocation(double x, double y, double z) {
        set(0, x);
        set(1, y);
        set(2, z);
    }
}
