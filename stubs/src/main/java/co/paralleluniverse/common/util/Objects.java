// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.util;

public final class Objects {
    public static boolean equal(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    public static String systemObjectId(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * A wrapper that equals another wrapper of the same object only, whatever obj's equals says.
     */
    public static Object identity(Object obj) {
        return new Identity(obj);
    }

    private static final class Identity {
        private final Object obj;

        Identity(Object obj) {
            this.obj = obj;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Identity && ((Identity) other).obj == obj;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(obj);
        }

        @Override
        public String toString() {
            return String.valueOf(obj);
        }
    }

    private Objects() {
    }
}
