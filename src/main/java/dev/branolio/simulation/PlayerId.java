/*
 * Positive numeric player identity ordered by value; the command buffer sorts frames with this
 * ordering, and LOCAL is id 1.
 */
package dev.branolio.simulation;

public record PlayerId(long value) implements Comparable<PlayerId> {
    public static final PlayerId LOCAL = new PlayerId(1L);

    public PlayerId {
        if (value <= 0) throw new IllegalArgumentException("player id must be positive");
    }

    @Override
    public int compareTo(PlayerId other) { return Long.compare(value, other.value); }
}
