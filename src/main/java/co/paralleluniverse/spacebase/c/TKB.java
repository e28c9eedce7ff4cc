/*
 * Times 100000 reflective constructions and container queries of randomly chosen native query
 * classes, then prints the elapsed milliseconds and the sum of the result ordinals. Each instance
 * gets peer 0, which those classes treat as having no native handle, and a 2-D box buffer.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialQuery;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class TKB {
    private static String[] classes = {"NativeContainedQuery", "NativeContainsQuery", "NativeEqualsQuery", "NativeIntersectQuery"};

    public static void main(String[] args) throws Exception {
        final Random rand = new Random();
        int val = 0;
        final long start = System.nanoTime();
        for (int i = 0; i < 100000; i++) {
            final String clazzName = "co.paralleluniverse.spacebase.queries.c." + classes[rand.nextInt(classes.length)];
            final Class clazz = Class.forName(clazzName);
            // The classes are package-private in another package, so setAccessible(true) is needed
            // before newInstance may call their public (long, int, ByteBuffer) constructor.
            final Constructor constructor = clazz.getConstructor(Long.TYPE, Integer.TYPE, ByteBuffer.class);
            constructor.setAccessible(true);
            // The box [0,1]x[0,1] as min/max pairs in native order, as C writes it.
            final ByteBuffer arg = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder()).putDouble(0).putDouble(1).putDouble(0).putDouble(1).flip();
            final SpatialQuery<Long> query = (SpatialQuery<Long>) constructor.newInstance(0L, 2, arg);
            final QueryResult res = query.queryContainer(AABB.create(0, 0, 0, 0));
            val += res.ordinal();
        }
        final long time = (System.nanoTime() - start) / 1000000;
        System.out.println("time: " + time + " val = " + val);
    }
}
