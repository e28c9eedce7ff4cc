package co.paralleluniverse.spacebase;

/**
 * An element with the box it is stored under.
 */
public class ElementAndBounds<T> {
    private final T element;
    private final AABB bounds;

    public ElementAndBounds(T element, AABB bounds) {
        this.element = element;
        this.bounds = bounds;
    }

    public T getElement() {
        return element;
    }

    public AABB getBounds() {
        return bounds;
    }
}
