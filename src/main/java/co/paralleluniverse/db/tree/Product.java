package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;

/**
 * The product a tree belongs to; its name prefixes the monitors' names.
 */
public class Product {
    private final String name;

    public Product(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Null gives plain flight recorder messages.
     */
    protected FlightRecorderMessageFactory getFlightRecorderMessageFactory() {
        return null;
    }
}
