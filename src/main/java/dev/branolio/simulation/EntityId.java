/*
 * Wraps a non-negative long identifier, where 0 marks the unassigned value, and orders identifiers
 * by their numeric value.
 */
package dev.branolio.simulation;

/** Opaque, authoritative identifier; zero means unassigned. */
public record EntityId(long value) implements Comparable<EntityId> {
    public static final EntityId UNASSIGNED = new EntityId(0L);

    public EntityId {
        if (value < 0) throw new IllegalArgumentException("entity id cannot be negative");
    }

    public boolean assigned() {
        return value != 0L;
    }

    @Override
    public int compareTo(EntityId other) {
        return Long.compare(value, other.value);
    }
}
