/*
 * Records the entities spawned, changed and despawned during one tick into reusable growable
 * arrays; beginTick must run before any record call. Changed IDs pass through an open-addressing
 * hash set whose slots count as occupied only when stamped with the current epoch. Starting a tick
 * therefore clears the set by bumping one integer instead of wiping arrays. Spawns and despawns
 * are appended without any duplicate check.
 */
package dev.branolio.simulation;

import java.util.Arrays;

/**
 * Allocation-friendly per-tick delta recorder.
 * Each entity ID may appear at most once in the changed collection for a tick.
 */
public final class EntityLifecycleJournal {
    /**
     * -1 means no tick has begun; requireActive throws until beginTick stores a non-negative
     * value.
     */
    private long tick = -1L;
    private long[] spawned = new long[16];
    private long[] changed = new long[32];
    private long[] despawned = new long[16];
    /**
     * Set capacity stays a power of two, so masking with length - 1 gives the slot index.
     */
    private long[] changedSet = new long[64];
    private int[] changedSetEpoch = new int[64];
    private int spawnedCount;
    private int changedCount;
    private int despawnedCount;
    private int changedSetSize;
    private int changedEpoch = 1;

    public void beginTick(long tick) {
        if (tick < 0) throw new IllegalArgumentException("tick cannot be negative");
        this.tick = tick;
        spawnedCount = 0;
        changedCount = 0;
        despawnedCount = 0;
        changedSetSize = 0;
        // On wraparound to 0, every stamp is cleared and counting restarts at 1, so old stamps
        // cannot match the new epoch.
        if (++changedEpoch == 0) {
            Arrays.fill(changedSetEpoch, 0);
            changedEpoch = 1;
        }
    }

    public void recordSpawn(EntityId id) {
        requireActive(id);
        // append may return a larger array, so the field is reassigned.
        spawned = append(spawned, spawnedCount++, id.value());
    }

    public void recordChanged(EntityId id) {
        requireActive(id);
        if (!addChangedId(id.value())) return;
        changed = append(changed, changedCount++, id.value());
    }

    public void recordDespawn(EntityId id) {
        requireActive(id);
        despawned = append(despawned, despawnedCount++, id.value());
    }

    public long tick() { return tick; }
    public int spawnedCount() { return spawnedCount; }
    public int changedCount() { return changedCount; }
    public int despawnedCount() { return despawnedCount; }
    public EntityId spawnedIdAt(int index) { return idAt(spawned, spawnedCount, index); }
    public EntityId changedIdAt(int index) { return idAt(changed, changedCount, index); }
    public EntityId despawnedIdAt(int index) { return idAt(despawned, despawnedCount, index); }

    /** Allocation-free accessors that skip the EntityId wrappers. */
    public long spawnedIdValueAt(int index) { return valueAt(spawned, spawnedCount, index); }
    public long changedIdValueAt(int index) { return valueAt(changed, changedCount, index); }
    public long despawnedIdValueAt(int index) { return valueAt(despawned, despawnedCount, index); }

    private void requireActive(EntityId id) {
        if (tick < 0) throw new IllegalStateException("beginTick must be called before recording deltas");
        if (id == null || !id.assigned()) throw new IllegalArgumentException("assigned entity id is required");
    }

    private boolean addChangedId(long id) {
        // Grows before inserting once the size would reach 60% of capacity. With 64 slots and 38
        // entries, 39 * 10 = 390 >= 384, so the table doubles to 128.
        if ((changedSetSize + 1) * 10 >= changedSet.length * 6) growChangedSet();
        int mask = changedSet.length - 1;
        int index = hash(id) & mask;
        // Linear probing stops at the first slot not stamped with this tick's epoch; finding the
        // same ID first means it was already recorded.
        while (changedSetEpoch[index] == changedEpoch) {
            if (changedSet[index] == id) return false;
            index = (index + 1) & mask;
        }
        changedSet[index] = id;
        changedSetEpoch[index] = changedEpoch;
        changedSetSize++;
        return true;
    }

    private void growChangedSet() {
        long[] oldValues = changedSet;
        int[] oldEpochs = changedSetEpoch;
        changedSet = new long[oldValues.length << 1];
        changedSetEpoch = new int[changedSet.length];
        changedSetSize = 0;
        // Only entries stamped with the current epoch are reinserted; entries left from earlier
        // ticks are dropped.
        for (int index = 0; index < oldValues.length; index++) if (oldEpochs[index] == changedEpoch)
            addChangedId(oldValues[index]);
    }

    private static int hash(long id) {
        long x = (id ^ (id >>> 33)) * 0xff51_afd7_ed55_8ccdL;
        return (int) (x ^ (x >>> 33));
    }

    private static long[] append(long[] values, int index, long value) {
        if (index >= values.length) values = Arrays.copyOf(values, values.length << 1);
        values[index] = value;
        return values;
    }

    private static EntityId idAt(long[] values, int count, int index) {
        return new EntityId(valueAt(values, count, index));
    }

    private static long valueAt(long[] values, int count, int index) {
        // Bounds are checked against the recorded count rather than the array length, so values
        // left from earlier ticks cannot be read.
        if (index < 0 || index >= count) throw new IndexOutOfBoundsException(index);
        return values[index];
    }
}
