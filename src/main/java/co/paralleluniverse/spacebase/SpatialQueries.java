/*
 * Builds spatial queries and join queries, and combines them with NOT, AND and OR. Each combinator
 * wraps its operands in an anonymous query that forwards the container test (a QueryResult of
 * NONE, SOME or ALL) and the element test (a boolean) to them, then merges the answers through the
 * private not/and/or helpers at the bottom. A combined query is a FastSpatialQuery only when every
 * operand is one, so the indexed queryContainer overload is offered only when it can be forwarded.
 * The bounded variants also carry a bounding box: the intersection of the operands' boxes for AND,
 * the union for OR, and the bounded operand's box when only one operand is bounded.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.queries.AllJoin;
import co.paralleluniverse.spacebase.queries.AllQuery;
import co.paralleluniverse.spacebase.queries.ContainedQuery;
import co.paralleluniverse.spacebase.queries.ContainsQuery;
import co.paralleluniverse.spacebase.queries.DistanceJoin;
import co.paralleluniverse.spacebase.queries.EqualsQuery;
import co.paralleluniverse.spacebase.queries.IntersectJoin;
import co.paralleluniverse.spacebase.queries.IntersectQuery;
import co.paralleluniverse.spacebase.queries.RangeQuery;

/**
 * Holds only static factories and constants; the private constructor at the end keeps it from
 * being instantiated.
 */
public final class SpatialQueries {
    // QUERIES
    public static final SpatialQuery<Object> ALL_QUERY = new AllQuery<Object>();
    /**
     * Built once with AABB.create(2) and returned as the bounds of NONE_QUERY, so every call to
     * that query's getBounds gives back the same instance.
     */
    private static final AABB INVALID_AABB = AABB.create(2);
    /**
     * Rejects everything: both container overloads answer NONE, so a search prunes at the first
     * box, and queryElement is always false. and(bounded, bounded) returns this shared instance
     * when the two operands' bounds do not overlap.
     */
    public static final BoundedSpatialQuery<Object> NONE_QUERY = new FastBoundedQuery<Object>() {
        @Override
        public AABB getBounds() {
            return INVALID_AABB;
        }

        @Override
        public QueryResult queryContainer(AABB aabb) {
            return QueryResult.NONE;
        }

        @Override
        public QueryResult queryContainer(IndexedAABB node, int child) {
            return QueryResult.NONE;
        }

        @Override
        public boolean queryElement(AABB aabb, Object elem) {
            return false;
        }

        @Override
        public String toString() {
            return super.toString() + " - NONE QUERY";
        }
    };

    /**
     * Wraps EqualsQuery directly; what counts as a match is decided there and not in this class.
     */
    public static BoundedSpatialQuery<Object> equals(AABB aabb) {
        return new EqualsQuery<>(aabb);

    }

    /**
     * Narrows EqualsQuery to one element: a candidate must pass the inherited box test and also be
     * equal to elem. Because elem.equals is called on each candidate that passes the box test,
     * elem must not be null.
     */
    public static BoundedSpatialQuery<Object> equals(final Object elem, AABB aabb) {
        return new EqualsQuery<Object>(aabb) {
            @Override
            public boolean queryElement(AABB aabb, Object e) {
                // The element comparison runs only after the inherited test accepts, so an element
                // equal to elem but stored under another box is still rejected.
                if (super.queryElement(aabb, e))
                    return elem.equals(e);

                return false;
            }

            @Override
            public String toString() {
                return super.toString() + " elem: " + elem;
            }
        };
    }

    /**
     * Takes both the element and its box from the pair and delegates to the two-argument form.
     */
    public static BoundedSpatialQuery<Object> equals(ElementAndBounds<?> enb) {
        return equals(enb.getElement(), enb.getBounds());
    }

    public static SpatialQuery<Object> intersect(AABB aabb) {
        return new IntersectQuery<Object>(aabb);
    }

    /**
     * The range is passed on unchecked here, unlike distance() below, which rejects negative
     * values.
     */
    public static SpatialQuery<Object> range(AABB aabb, double range) {
        return new RangeQuery<>(aabb, range);
    }

    public static BoundedSpatialQuery<Object> contained(AABB aabb) {
        return new ContainedQuery<Object>(aabb);
    }

    public static SpatialQuery<Object> contain(AABB aabb) {
        return new ContainsQuery<>(aabb);
    }

    /**
     * Negates a query, and keeps the fast indexed container test when the operand has one.
     * Container answers are flipped through not(QueryResult) and element answers with a boolean
     * not.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> SpatialQuery<T> not(final SpatialQuery<T> query) {
        if (query instanceof FastSpatialQuery) {
            return new FastSpatialQuery<T>() {
                @Override
                public QueryResult queryContainer(IndexedAABB aabbs, int index) {
                    // The cast is needed because the captured operand is typed as a plain
                    // SpatialQuery, even though the instanceof check above has already passed.
                    return not(((FastSpatialQuery) query).queryContainer(aabbs, index));
                }

                @Override
                public QueryResult queryContainer(AABB aabb) {
                    // A SOME answer stays SOME after negation, because a box that may partly match
                    // may also partly fail to match.
                    return not(query.queryContainer(aabb));
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return !query.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "NOT(" + query + ")";
                }
            };
        } else {
            return new SpatialQuery<T>() {
                @Override
                public QueryResult queryContainer(AABB aabb) {
                    return not(query.queryContainer(aabb));
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return !query.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "NOT(" + query + ")";
                }
            };
        }
    }

    /**
     * Intersects two unbounded queries. The fast variant is built only when both operands are
     * fast, because the indexed container test can be forwarded only if each of them implements
     * it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> SpatialQuery<T> and(final SpatialQuery<? super T> query1, final SpatialQuery<? super T> query2) {
        if (query1 instanceof FastSpatialQuery && query2 instanceof FastSpatialQuery) {
            return new FastSpatialQuery<T>() {
                @Override
                public QueryResult queryContainer(IndexedAABB aabbs, int index) {
                    final QueryResult res1 = ((FastSpatialQuery) query1).queryContainer(aabbs, index);
                    // Short circuit: once query1 rules the box out, query2 is not consulted, since
                    // and() would return NONE anyway.
                    if (res1 == QueryResult.NONE)
                        return QueryResult.NONE;
                    final QueryResult res2 = ((FastSpatialQuery) query2).queryContainer(aabbs, index);
                    return and(res1, res2);
                }

                @Override
                public QueryResult queryContainer(AABB aabb) {
                    final QueryResult res1 = query1.queryContainer(aabb);
                    if (res1 == QueryResult.NONE)
                        return QueryResult.NONE;
                    final QueryResult res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    // With &&, query2's element test runs only for elements that query1 accepts.
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ")";
                }
            };
        } else {
            return new SpatialQuery<T>() {
                @Override
                public QueryResult queryContainer(AABB aabb) {
                    final QueryResult res1 = query1.queryContainer(aabb);
                    if (res1 == QueryResult.NONE)
                        return QueryResult.NONE;
                    final QueryResult res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ")";
                }
            };
        }
    }

    /**
     * The result's bounds are query1's own, because a conjunction can never match outside the box
     * of its bounded operand.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> BoundedSpatialQuery<T> and(final BoundedSpatialQuery<? super T> query1, final SpatialQuery<? super T> query2) {
        if (query1 instanceof FastSpatialQuery && query2 instanceof FastSpatialQuery) {
            return new FastBoundedQuery<T>() {
                @Override
                public AABB getBounds() {
                    return query1.getBounds();
                }

                @Override
                public QueryResult queryContainer(IndexedAABB aabbs, int index) {
                    final QueryResult res1 = ((FastSpatialQuery) query1).queryContainer(aabbs, index);
                    if (res1 == QueryResult.NONE)
                        return QueryResult.NONE;
                    final QueryResult res2 = ((FastSpatialQuery) query2).queryContainer(aabbs, index);
                    return and(res1, res2);
                }

                @Override
                public QueryResult queryContainer(AABB aabb) {
                    final QueryResult res1 = query1.queryContainer(aabb);
                    if (res1 == QueryResult.NONE)
                        return QueryResult.NONE;
                    final QueryResult res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
        } else {
            return new BoundedSpatialQuery<T>() {
                @Override
                public AABB getBounds() {
                    return query1.getBounds();
                }

                @Override
                public QueryResult queryContainer(AABB aabb) {
                    final QueryResult res1 = query1.queryContainer(aabb);
                    if (res1 == QueryResult.NONE)
                        return QueryResult.NONE;
                    final QueryResult res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
        }
    }

    /**
     * Swaps the arguments so that the bounded operand becomes query1. Its bounds are used, and its
     * tests now run first in every check.
     */
    public static <T> BoundedSpatialQuery<T> and(final SpatialQuery<? super T> query1, final BoundedSpatialQuery<? super T> query2) {
        return and(query2, query1);
    }

    /**
     * Bounds the conjunction by the intersection of the two operands' boxes, so a search can skip
     * everything outside the region where both could match.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> BoundedSpatialQuery<T> and(final BoundedSpatialQuery<? super T> query1, final BoundedSpatialQuery<? super T> query2) {
        final AABB bounds = AABB.intersection(query1.getBounds(), query2.getBounds());
        // An invalid intersection means the two regions do not overlap, so the shared NONE_QUERY
        // is returned. The cast is unchecked because that constant is typed for Object.
        if (!bounds.isValid())
            return (BoundedSpatialQuery<T>) NONE_QUERY;

        if (query1 instanceof FastSpatialQuery && query2 instanceof FastSpatialQuery) {
            return new FastBoundedQuery<T>() {
                @Override
                public AABB getBounds() {
                    return bounds;
                }

                @Override
                public QueryResult queryContainer(IndexedAABB aabbs, int index) {
                    final QueryResult res1 = ((FastSpatialQuery) query1).queryContainer(aabbs, index);
                    if (res1 == QueryResult.NONE)
                        return QueryResult.NONE;
                    final QueryResult res2 = ((FastSpatialQuery) query2).queryContainer(aabbs, index);
                    return and(res1, res2);
                }

                @Override
                public QueryResult queryContainer(AABB aabb) {
                    final QueryResult res1 = query1.queryContainer(aabb);
                    if (res1 == QueryResult.NONE)
                        return QueryResult.NONE;
                    final QueryResult res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
        } else {
            return new BoundedSpatialQuery<T>() {
                @Override
                public AABB getBounds() {
                    return bounds;
                }

                @Override
                public QueryResult queryContainer(AABB aabb) {
                    final QueryResult res1 = query1.queryContainer(aabb);
                    if (res1 == QueryResult.NONE)
                        return QueryResult.NONE;
                    final QueryResult res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
        }
    }

    /**
     * Unites two unbounded queries. It mirrors the AND combinator but stops early on ALL instead
     * of on NONE.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> SpatialQuery<T> or(final SpatialQuery<? super T> query1, final SpatialQuery<? super T> query2) {
        if (query1 instanceof FastSpatialQuery && query2 instanceof FastSpatialQuery) {
            return new FastSpatialQuery<T>() {
                @Override
                public QueryResult queryContainer(IndexedAABB aabbs, int index) {
                    final QueryResult res1 = ((FastSpatialQuery) query1).queryContainer(aabbs, index);
                    // Once query1 covers the whole box, query2 cannot change the answer, so it is
                    // skipped.
                    if (res1 == QueryResult.ALL)
                        return QueryResult.ALL;
                    final QueryResult res2 = ((FastSpatialQuery) query2).queryContainer(aabbs, index);
                    return or(res1, res2);
                }

                @Override
                public QueryResult queryContainer(AABB aabb) {
                    final QueryResult res1 = query1.queryContainer(aabb);
                    if (res1 == QueryResult.ALL)
                        return QueryResult.ALL;
                    final QueryResult res2 = query2.queryContainer(aabb);
                    return or(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    // With ||, query2's element test runs only for elements that query1 rejects.
                    return query1.queryElement(aabb, elem) || query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "OR(" + query1 + ", " + query2 + ")";
                }
            };
        } else {
            return new SpatialQuery<T>() {
                @Override
                public QueryResult queryContainer(AABB aabb) {
                    final QueryResult res1 = query1.queryContainer(aabb);
                    if (res1 == QueryResult.ALL)
                        return QueryResult.ALL;
                    final QueryResult res2 = query2.queryContainer(aabb);
                    return or(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) || query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "OR(" + query1 + ", " + query2 + ")";
                }
            };
        }
    }

    /**
     * Bounds the disjunction by the union of both boxes. Unlike the AND version, the result is not
     * checked for validity.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> BoundedSpatialQuery<T> or(final BoundedSpatialQuery<? super T> query1, final BoundedSpatialQuery<? super T> query2) {
        final AABB bounds = AABB.union(query1.getBounds(), query2.getBounds());
        if (query1 instanceof FastSpatialQuery && query2 instanceof FastSpatialQuery) {
            return new FastBoundedQuery<T>() {
                @Override
                public AABB getBounds() {
                    return bounds;
                }

                @Override
                public QueryResult queryContainer(IndexedAABB aabbs, int index) {
                    final QueryResult res1 = ((FastSpatialQuery) query1).queryContainer(aabbs, index);
                    if (res1 == QueryResult.ALL)
                        return QueryResult.ALL;
                    final QueryResult res2 = ((FastSpatialQuery) query2).queryContainer(aabbs, index);
                    return or(res1, res2);
                }

                @Override
                public QueryResult queryContainer(AABB aabb) {
                    final QueryResult res1 = query1.queryContainer(aabb);
                    if (res1 == QueryResult.ALL)
                        return QueryResult.ALL;
                    final QueryResult res2 = query2.queryContainer(aabb);
                    return or(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) || query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "OR(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
        } else {
            return new BoundedSpatialQuery<T>() {
                @Override
                public AABB getBounds() {
                    return bounds;
                }

                @Override
                public QueryResult queryContainer(AABB aabb) {
                    final QueryResult res1 = query1.queryContainer(aabb);
                    if (res1 == QueryResult.ALL)
                        return QueryResult.ALL;
                    final QueryResult res2 = query2.queryContainer(aabb);
                    return or(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) || query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "OR(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
        }
    }

    /**
     * Truth table for negating a container answer: ALL and NONE swap, and SOME is kept.
     */
    private static QueryResult not(QueryResult res) {
        switch (res) {
            case ALL:
                return QueryResult.NONE;
            case SOME:
                return QueryResult.SOME;
            case NONE:
                return QueryResult.ALL;
        }
        // Reached only when no case matched. Java requires a terminating statement here because
        // the switch has no default.
        throw new RuntimeException("Unexpected result: " + res);
    }

    /**
     * NONE wins; otherwise ALL is neutral. For example, and(ALL, SOME) returns res2, which is
     * SOME; and(ALL, ALL) returns ALL; and(SOME, ALL) falls through to SOME.
     */
    private static QueryResult and(QueryResult res1, QueryResult res2) {
        if (res1 == QueryResult.NONE || res2 == QueryResult.NONE)
            return QueryResult.NONE;
        if (res1 == QueryResult.ALL)
            return res2;
        return QueryResult.SOME;
    }

    /**
     * ALL wins; otherwise NONE is neutral. For example, or(NONE, SOME) returns SOME; or(SOME,
     * NONE) falls through to SOME; or(NONE, NONE) returns NONE.
     */
    private static QueryResult or(QueryResult res1, QueryResult res2) {
        if (res1 == QueryResult.ALL || res2 == QueryResult.ALL)
            return QueryResult.ALL;
        if (res1 == QueryResult.NONE)
            return res2;
        return QueryResult.SOME;
    }

    /**
     * Public form of the AND table: NONE if either input is NONE, ALL only if both are ALL, and
     * SOME otherwise. Unlike the private and(), it rejects null inputs with
     * IllegalArgumentException.
     */
    public static QueryResult composeResults(QueryResult result1, QueryResult result2) {
        if (result1 == null)
            throw new IllegalArgumentException("result1 is null");
        if (result2 == null)
            throw new IllegalArgumentException("result2 is null");

        // The non-short-circuit | and & evaluate both comparisons, which has no side effects here
        // because both sides are plain reference checks.
        if ((result1 == QueryResult.NONE) | (result2 == QueryResult.NONE))
            return QueryResult.NONE;
        if ((result1 == QueryResult.ALL) & (result2 == QueryResult.ALL))
            return QueryResult.ALL;

        return QueryResult.SOME;
    }

    // JOIN QUERIES
    public static final SpatialJoinQuery<Object, Object> JOIN_ALL_QUERY = new AllJoin<Object, Object>();
    /**
     * The join counterpart of NONE_QUERY: every node-pair test and every element-pair test returns
     * false, so no pair is ever joined.
     */
    public static final SpatialJoinQuery<Object, Object> JOIN_NONE_QUERY = new FastJoinQuery<Object, Object>() {
        @Override
        public boolean join(IndexedAABB aabbs1, int child1, IndexedAABB aabbs2, int child2) {
            return false;
        }

        @Override
        public boolean join(AABB aabb, IndexedAABB aabbs, int child) {
            return false;
        }

        @Override
        public boolean join(AABB aabb1, AABB aabb2) {
            return false;
        }

        @Override
        public boolean joinElements(AABB aabb1, Object a, AABB aabb2, Object b) {
            return false;
        }

        @Override
        public String toString() {
            return super.toString() + " - JOIN_NONE_QUERY";
        }
    };
    /**
     * One shared instance, so every call to intersect() returns the same object.
     */
    private static final SpatialJoinQuery<Object, Object> JOIN_INTERSECT = new IntersectJoin<Object, Object>();

    public static SpatialJoinQuery<Object, Object> intersect() {
        return JOIN_INTERSECT;
    }

    /**
     * A distance of zero is accepted; negative values are rejected before any join object is
     * created.
     */
    public static SpatialJoinQuery<Object, Object> distance(double distance) {
        if (distance < 0.0D)
            throw new IllegalArgumentException("distance is < 0");
        return new DistanceJoin<>(distance);
    }

    // UTILS
    private static void validateAABB(AABB aabb) {
        if (aabb == null)
            throw new NullPointerException("aabb is null");
        if (!aabb.isValid())
            throw new IllegalArgumentException("aabb is invalid");
    }

    /**
     * Prevents instantiation of this holder of static members.
     */
    private SpatialQueries() {
    }
}
