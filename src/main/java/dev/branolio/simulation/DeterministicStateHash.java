/*
 * Folds simulation values into a running 64-bit hash: start from begin() and feed each result into
 * the next mix call, so the same values in the same order always give the same hash.
 */
package dev.branolio.simulation;

import java.nio.charset.StandardCharsets;

/** Stable FNV-1a mixing for authoritative simulation state. */
public final class DeterministicStateHash {
    private static final long OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;

    private DeterministicStateHash() {
    }

    public static long begin() {
        return OFFSET_BASIS;
    }

    public static long mix(final long hash, final long value) {
        // The whole 64-bit value is mixed in one step, and the multiplication wraps on overflow.
        return (hash ^ value) * PRIME;
    }

    public static long mix(final long hash, final boolean value) {
        return mix(hash, value ? 1L : 0L);
    }

    public static long mix(final long hash, final String value) {
        if (value == null) {
            return mix(hash, -1L);
        }
        long result = hash;
        for (final byte encoded : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking keeps each byte in 0 to 255, and ending with the char count keeps "ab" then
            // "c" apart from "a" then "bc".
            result = mix(result, encoded & 0xffL);
        }
        return mix(result, value.length());
    }

    /** Mixes a finite value after rounding it at the given positive scale. */
    public static long mixQuantized(final long hash, final double value, final double scale) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("authoritative value must be finite");
        }
        if (!Double.isFinite(scale) || scale <= 0.0D) {
            throw new IllegalArgumentException("scale must be positive");
        }
        // At scale 1000, 1.23456 becomes 1234.56 and mixes as 1235.
        return mix(hash, Math.round(value * scale));
    }
}
