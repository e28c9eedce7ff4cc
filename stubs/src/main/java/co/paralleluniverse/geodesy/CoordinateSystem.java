// Stand-in for the maker's library interface (not available here): only the members this project calls.
package co.paralleluniverse.geodesy;

import co.paralleluniverse.geodesy.vector.CartLocation;

/**
 * Converts the three coordinates of a system to and from ECEF metres, writing into out.
 */
public interface CoordinateSystem {
    void toECEFLocation(CartLocation in, CartLocation out);

    void fromECEFLocation(CartLocation in, CartLocation out);
}
