// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.concurrent.util;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

public final class MapUtil {
    public static <K, V> ConcurrentMap<K, V> newConcurrentHashMap() {
        return Maps.newConcurrentMap();
    }

    private MapUtil() {
    }
}
