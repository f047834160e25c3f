package dev.branolio.simulation;

/**
 * Seeded SplitMix64 stream whose whole state is one long, so it can be checkpointed, restored and
 * hashed. Draws use integer arithmetic only, so the same seed gives the same draws on every JVM.
 */
public final class DeterministicRandomStream {
    /**
     * The odd constant added before each mix, so the state steps through all 2^64 values before
     * repeating.
     */
    private static final long GOLDEN_GAMMA = 0x9E3779B97F4A7C15L;

    private long state;

    public DeterministicRandomStream(long seed) {
        // Any long, zero included, is a valid seed.
        this.state = seed;
    }

    /** Derives a sub-stream seed from a world seed and a label; equal inputs give equal seeds. */
    public static long deriveSeed(long worldSeed, String label) {
        long hash = DeterministicStateHash.mix(DeterministicStateHash.begin(), worldSeed);
        return mix64(DeterministicStateHash.mix(hash, label));
    }

    /** The complete generator state; restore(state()) continues with exactly the same draws. */
    public long state() {
        return state;
    }

    public void restore(long state) {
        this.state = state;
    }

    public long nextLong() {
        state += GOLDEN_GAMMA;
        return mix64(state);
    }

    /** Uniform in [0, bound); the bound must be positive. */
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("bound must be positive");
        }
        // Draws from the top 63 bits and rejects the short tail above the last full multiple of
        // bound, so every result is equally likely.
        while (true) {
            // The unsigned shift leaves a non-negative 63-bit value.
            long bits = nextLong() >>> 1;
            long value = bits % bound;
            // The sum passes Long.MAX_VALUE and turns negative only when bits falls in the
            // incomplete final block of bound values, so that draw is discarded and another is
            // taken.
            if (bits - value + (bound - 1) >= 0L) {
                return (int) value;
            }
        }
    }

    /** Uniform in [0, 1) built from the top 53 bits, which a double holds exactly. */
    public double nextDouble() {
        // 0x1.0p-53 is 2^-53, so the largest result is 1 - 2^-53.
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
