/*
 * Keeps a revision counter that goes up whenever a hash fingerprint of bag gear, equipped gear,
 * mod stacks and held mods changes. observe recomputes the fingerprint on every call, while
 * revision only reads the counter.
 */
import java.util.List;

final class GearPanelContentRevision {
    /**
     * Starting marker, so the first observe moves revision to 1 unless the computed fingerprint
     * happens to equal it.
     */
    private long fingerprint = Long.MIN_VALUE;
    private long revision;

    long observe(List<GearItem> bagGear, List<GearItem> equippedGear,
                 List<GearModStack> modInventory, int[] heldMods) {
        long next = 5135582771875499589L;
        next = mixGear(next, bagGear);
        next = mixGear(next, equippedGear);
        if (modInventory != null) {
            next = mix(next, modInventory.size());
            for (GearModStack stack : modInventory) {
                // The ordinal is offset by one so a null stack (0) differs from a stack of the
                // first type (1).
                next = mix(next, stack == null ? 0L : stack.type.ordinal() + 1L);
                next = mix(next, stack == null ? 0L : stack.count);
            }
        }
        if (heldMods != null) {
            next = mix(next, heldMods.length);
            for (int value : heldMods) {
                next = mix(next, value);
            }
        }
        if (fingerprint != next) {
            fingerprint = next;
            revision++;
        }
        return revision;
    }

    long revision() {
        return revision;
    }

    private long mixGear(long seed, List<GearItem> items) {
        if (items == null) {
            return mix(seed, 0L);
        }
        long next = mix(seed, items.size());
        for (GearItem gear : items) {
            // Items are keyed by object identity plus lattice state, so replacing an item with a
            // distinct object is counted as a change even when its fields are equal.
            next = mix(next, gear == null ? 0L : System.identityHashCode(gear));
            if (gear != null) {
                next = mix(next, gear.dyeLattice().hashCode());
                next = mix(next, gear.latticeSlot());
            }
        }
        return next;
    }

    private long mix(long seed, long value) {
        // Multiplies by the 64-bit FNV prime and folds the high half into the low half. Distinct
        // contents can still collide, and a collision leaves the revision unchanged.
        long mixed = (seed ^ value) * 1099511628211L;
        return mixed ^ (mixed >>> 32);
    }
}
