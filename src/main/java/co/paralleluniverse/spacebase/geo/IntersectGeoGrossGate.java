/*
 * Coarse geographic filter: the query box is widened once, at construction, by range through
 * GeoQueryHelper.expand, and every later test is a plain box intersection against that fixed gate.
 * Containers get the full NONE/SOME/ALL result, while an element passes on any overlap.
 */
package co.paralleluniverse.spacebase.geo;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.geodesy.Datum;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

public class IntersectGeoGrossGate<T> implements FastSpatialQuery<T> {
    private final AABB gate;

    public IntersectGeoGrossGate(Datum datum, AABB aabb, double range) {
        this.gate = GeoQueryHelper.expand(datum, range, aabb);
    }

    public final AABB getGate() {
        return gate;
    }

    @Override
    public QueryResult queryContainer(IndexedAABB aabbs, int index) {
        return GeoQueryHelper.intersect(gate, aabbs, index);
    }

    @Override
    public QueryResult queryContainer(AABB aabb) {
        return GeoQueryHelper.intersect(gate, aabb);
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        return GeoQueryHelper.intersect(gate, aabb) != QueryResult.NONE;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + "geo gate: " + gate + '}';
    }
}
