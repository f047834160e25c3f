/*
 * Keeps a dense, index-ordered roster of entities and maps each EntityId to its current index.
 * Entities that arrive without an id get one from a seeded allocator. Every mutation goes through
 * the list overrides, which keep dense storage, the id index and a parallel array of last-seen
 * revisions aligned. Once beginTick has opened a tick, those overrides also report spawns,
 * despawns and changes to the lifecycle journal. captureChanges compares caller-supplied revisions
 * against that array to find changes without explicit markChanged calls, while resetSession
 * empties the store and defers journaling of the new roster to the next beginTick.
 */
package dev.branolio.simulation;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/**
 * Authoritative replicated-entity store.
 *
 * <p>Storage order is dense and deterministic: the only compaction path is
 * removing the requested index. Identifiers are assigned once on insertion,
 * so dense storage changes cannot change entity identity.
 */
public final class EntityStore<T> extends AbstractList<T> {
    /** Reads and assigns the replication identity of an entity. */
    public interface Identity<T> {
        EntityId id(T entity);

        void assign(T entity, EntityId id);
    }

    /**
     * Holds the roster in insertion order; slot positions in knownRevisions and the values in
     * indexById both refer to these indices.
     */
    private final ArrayList<T> dense = new ArrayList<>();
    /**
     * Kept in step with dense by reindexFrom after any shift, so find is a single map lookup.
     */
    private final Map<EntityId, Integer> indexById = new HashMap<>();
    private final Identity<T> identity;
    /**
     * May be null, in which case every stored revision is 0 and captureChanges returns without
     * doing anything.
     */
    private final ToLongFunction<T> revision;
    /**
     * Slot i holds the revision last seen for dense index i; only the first size() slots are
     * meaningful, and vacated slots are reset to 0.
     */
    private long[] knownRevisions = new long[16];
    private EntityIdAllocator allocator;
    private final EntityLifecycleJournal journal = new EntityLifecycleJournal();
    /**
     * Stays true from the first beginTick until resetSession, so outside that window mutations
     * change the store without writing journal entries.
     */
    private boolean tickOpen;
    /**
     * Set by resetSession so that entities added before the next tick, which were not journaled,
     * are all reported as spawns when that tick begins.
     */
    private boolean baselinePending;

    public EntityStore(long seed, Identity<T> identity) {
        this(seed, identity, null);
    }

    public EntityStore(long seed, Identity<T> identity, ToLongFunction<T> revision) {
        if (identity == null) throw new IllegalArgumentException("identity adapter is required");
        this.identity = identity;
        this.revision = revision;
        allocator = new EntityIdAllocator(seed);
    }

    public void beginTick(long tick) {
        journal.beginTick(tick);
        tickOpen = true;
        if (baselinePending) {
            // Covers everything added between resetSession and this tick, since tickOpen was false
            // while those entities were added.
            for (T entity : dense) journal.recordSpawn(identity.id(entity));
            baselinePending = false;
        }
    }

    public EntityLifecycleJournal journal() {
        return journal;
    }

    public T find(EntityId id) {
        Integer index = indexById.get(id);
        return index == null ? null : dense.get(index);
    }

    public void markChanged(T entity) {
        // Rejects any entity that is not the exact stored instance for its id, not just entities
        // with an unknown id.
        EntityId id = requireRegistered(entity);
        if (tickOpen) journal.recordChanged(id);
    }

    /**
     * Records a change for every entity whose caller-declared revision differs
     * from the last observed one.
     */
    public void captureChanges() {
        if (!tickOpen || revision == null) return;
        for (int i = 0; i < dense.size(); i++) {
            // Only entities whose revision moved since the last capture or insertion are
            // journaled, and the new value is stored so each change is reported once.
            long current = revision.applyAsLong(dense.get(i));
            if (current != knownRevisions[i]) {
                journal.recordChanged(identity.id(dense.get(i)));
                knownRevisions[i] = current;
            }
        }
    }

    /**
     * Starts a new session baseline without replaying spawns from a previous
     * run. The next beginTick observes the current roster once.
     */
    public void resetSession(long seed) {
        // If a tick is still open, clear journals despawns for the old roster before tickOpen is
        // dropped.
        clear();
        allocator = new EntityIdAllocator(seed);
        tickOpen = false;
        baselinePending = true;
    }

    @Override
    public T get(int index) {
        return dense.get(index);
    }

    @Override
    public int size() {
        return dense.size();
    }

    @Override
    public boolean add(T entity) {
        add(size(), entity);
        return true;
    }

    @Override
    public void add(int index, T entity) {
        if (entity == null) throw new IllegalArgumentException("entity is required");
        EntityId id = identity.id(entity);
        // An entity that already carries an assigned id keeps it; otherwise a fresh id is written
        // back through the adapter before the duplicate check.
        if (id == null || !id.assigned()) {
            id = allocator.allocate();
            identity.assign(entity, id);
        }
        if (indexById.containsKey(id)) {
            throw new IllegalStateException("duplicate entity id: " + id.value());
        }
        // Revisions are shifted right before dense grows so revision slots stay aligned; e.g.
        // inserting at index 1 with size 3 moves slots 1..2 to 2..3.
        ensureRevisionCapacity(dense.size() + 1);
        System.arraycopy(knownRevisions, index, knownRevisions, index + 1, dense.size() - index);
        dense.add(index, entity);
        knownRevisions[index] = revisionOf(entity);
        // Every entity from index onward moved one slot, so each of their map entries is
        // rewritten.
        reindexFrom(index);
        if (tickOpen) journal.recordSpawn(id);
        modCount++;
    }

    @Override
    public T set(int index, T entity) {
        if (entity == null) throw new IllegalArgumentException("entity is required");
        T previous = dense.get(index);
        EntityId oldId = identity.id(previous);
        EntityId newId = identity.id(entity);
        if (newId == null || !newId.assigned()) {
            newId = allocator.allocate();
            identity.assign(entity, newId);
        }
        Integer existing = indexById.get(newId);
        // An id already stored at this same index is allowed, which permits replacing an entity
        // with itself or with a same-id copy.
        if (existing != null && existing != index) {
            throw new IllegalStateException("duplicate entity id: " + newId.value());
        }
        dense.set(index, entity);
        knownRevisions[index] = revisionOf(entity);
        indexById.remove(oldId);
        indexById.put(newId, index);
        // A replacement is journaled as a despawn of the old id followed by a spawn of the new
        // one, even when both ids are equal.
        if (tickOpen) {
            journal.recordDespawn(oldId);
            journal.recordSpawn(newId);
        }
        return previous;
    }

    @Override
    public T remove(int index) {
        T entity = dense.remove(index);
        EntityId id = identity.id(entity);
        indexById.remove(id);
        // Closes the gap in the revision array and zeroes the now unused last slot; e.g. removing
        // index 1 of 4 copies slots 2..3 to 1..2 and clears slot 3.
        System.arraycopy(knownRevisions, index + 1, knownRevisions, index,
            dense.size() - index);
        knownRevisions[dense.size()] = 0L;
        reindexFrom(index);
        if (tickOpen) journal.recordDespawn(id);
        modCount++;
        return entity;
    }

    @Override
    public boolean removeIf(Predicate<? super T> predicate) {
        if (predicate == null) throw new IllegalArgumentException("filter is required");
        boolean removed = false;
        // Walking from the end means each removal shifts only entries that have already been
        // tested.
        for (int i = dense.size() - 1; i >= 0; i--) {
            if (predicate.test(dense.get(i))) {
                remove(i);
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public void clear() {
        if (tickOpen) {
            for (T entity : dense) journal.recordDespawn(identity.id(entity));
        }
        dense.clear();
        indexById.clear();
        Arrays.fill(knownRevisions, 0L);
        modCount++;
    }

    private EntityId requireRegistered(T entity) {
        if (entity == null) throw new IllegalArgumentException("entity is required");
        EntityId id = identity.id(entity);
        Integer index = indexById.get(id);
        // The identity comparison rejects a different object that merely carries a registered id.
        if (index == null || dense.get(index) != entity) {
            throw new IllegalArgumentException("entity is not registered");
        }
        return id;
    }

    private void reindexFrom(int from) {
        for (int i = from; i < dense.size(); i++) {
            indexById.put(identity.id(dense.get(i)), i);
        }
    }

    private long revisionOf(T entity) {
        return revision == null ? 0L : revision.applyAsLong(entity);
    }

    private void ensureRevisionCapacity(int required) {
        if (required <= knownRevisions.length) return;
        int capacity = knownRevisions.length;
        while (capacity < required) capacity <<= 1;
        knownRevisions = Arrays.copyOf(knownRevisions, capacity);
    }
}
