package co.paralleluniverse.spacebase;

/**
 * The README example. Without a licence it ends at the builder, which loads the tree framework and
 * its licence check: "LICENSE ERROR ..." and exit status 1.
 */
public class Example {
    public static void main(String[] args) {
        final SpaceBase<String> sb = new SpaceBaseBuilder().setDimensions(2).build("example");

        final SpatialToken a = sb.insert("a", AABB.create(0, 1, 0, 1));
        final SpatialToken b = sb.insert("b", AABB.create(2, 3, 2, 3));
        sb.insert("c", AABB.create(10, 11, 10, 11));

        // prints a and b
        sb.query(SpatialQueries.range(AABB.create(0, 5, 0, 5), 0), (String elem, SpatialToken token) -> System.out.println("found " + elem));

        sb.update(a, AABB.create(20, 21, 20, 21));
        sb.delete(b);
        System.out.println("size: " + sb.size()); // 2
        sb.shutdown();
    }
}
