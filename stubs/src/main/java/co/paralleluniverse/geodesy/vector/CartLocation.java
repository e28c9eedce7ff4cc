// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.geodesy.vector;

/**
 * A Cartesian 3-vector; index 0, 1, 2 is x, y, z.
 */
public class CartLocation {
    private final double[] v = new double[3];

    public void set(int index, double value) {
        v[index] = value;
    }

    public double getX() {
        return v[0];
    }

    public double getY() {
        return v[1];
    }

    public double getZ() {
        return v[2];
    }
}
