package dev.branolio.simulation;

/**
 * Allocates unique, wire-safe entity identifiers.
 * The seed perturbs only the namespace, never the monotonic counter, so IDs never collide within one allocator.
 */
public final class EntityIdAllocator {
    private static final long MAX_COUNTER = 0xffff_ffffL;

    private final long namespace;
    private long nextCounter = 1L;

    public EntityIdAllocator(long namespaceEntropy) {
        namespace = mix64(namespaceEntropy) & 0x7fff_ffffL;
    }

    public EntityId allocate() {
        if (nextCounter > MAX_COUNTER) throw new IllegalStateException("entity id counter exhausted");
        // The counter fills the low 32 bits and starts at 1, so the id is never zero; e.g.
        // namespace 5, counter 1 gives 0x0000_0005_0000_0001.
        return new EntityId((namespace << 32) | nextCounter++);
    }

    public long allocatedCount() {
        return nextCounter - 1;
    }

    private static long mix64(long value) {
        long z = value;
        z = (z ^ (z >>> 30)) * 0xbf58_476d_1ce4_e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d0_49bb_1331_11ebL;
        return z ^ (z >>> 31);
    }
}
