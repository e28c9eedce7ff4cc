// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.reflection;

import com.google.common.primitives.Primitives;

import java.lang.reflect.Constructor;

public final class ReflectionUtil {
    /**
     * The runtime class of each object; null for a null object.
     */
    public static Class<?>[] getTypes(Object... objs) {
        final Class<?>[] types = new Class<?>[objs.length];
        for (int i = 0; i < objs.length; i++)
            types[i] = objs[i] != null ? objs[i].getClass() : null;
        return types;
    }

    /**
     * The first public constructor of clazz whose parameters accept arguments of the given types (a
     * null type stands for a null argument, and a primitive parameter accepts its wrapper).
     */
    @SuppressWarnings("unchecked")
    public static <T> Constructor<T> getMatchingConstructor(Class<T> clazz, Class<?>... types) throws NoSuchMethodException {
        for (Constructor<?> ctor : clazz.getConstructors()) {
            if (accepts(ctor.getParameterTypes(), types))
                return (Constructor<T>) ctor;
        }
        throw new NoSuchMethodException("No constructor of " + clazz.getName() + " accepts the given arguments");
    }

    private static boolean accepts(Class<?>[] params, Class<?>[] types) {
        if (params.length != types.length)
            return false;
        for (int i = 0; i < params.length; i++) {
            if (types[i] == null ? params[i].isPrimitive() : !Primitives.wrap(params[i]).isAssignableFrom(types[i]))
                return false;
        }
        return true;
    }

    private ReflectionUtil() {
    }
}
