package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.QueryResult;

import java.io.Serializable;

/**
 * Query predicate: queryContainer prunes tree containers by their bounds, and queryElement decides
 * each element. Because it is Serializable, values captured by implementations must be
 * serializable too.
 */
public interface SpatialQuery<T> extends Serializable {
    /**
     * Queries a container's AABB.
     *
     * @param aabb a container's bounding box.
     * @return {@link QueryResult#NONE} if no descendants of this bounding box will ever match the query (irrespective of actual data).
     * {@link QueryResult#ALL} if all descendants of this bounding box will always match the query (irrespective of actual data).
     * {@link QueryResult#SOME} if some descendants of this bounding box may or may not match the query, depending on data.
     */
    public QueryResult queryContainer(AABB aabb);

    /**
     * Queries the data associated with a bounding box.
     *
     * @param aabb    the bounding box.
     * @param element the element.
     * @return {@code true} if the element matches the query.
     */
    public boolean queryElement(AABB aabb, T element);
}
