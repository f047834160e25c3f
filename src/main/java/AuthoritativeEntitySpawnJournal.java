/*
 * Collects the state of newly spawned entities from a lifecycle journal and holds it until
 * complete merges it into an entity list, so a spawn is kept even when the list being built lacks
 * it. complete empties the pending set, so each captured spawn is merged at most once; capture has
 * to run first for a spawn to appear.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.EntityLifecycleJournal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Keeps authoritative spawns pending until they are merged into the next replicated entity list. */
final class AuthoritativeEntitySpawnJournal {
    /**
     * Cap on held spawns; past it, the earliest-inserted entries are evicted first.
     */
    private static final int MAX_PENDING_SPAWNS = 2_048;

    private final LinkedHashMap<EntityId, DynamicWorldSnapshot.EntityState> pending = new LinkedHashMap<>();

    void capture(EntityLifecycleJournal journal,
                 Function<EntityId, DynamicWorldSnapshot.EntityState> stateLookup) {
        if (journal == null || stateLookup == null) return;
        for (int i = 0; i < journal.spawnedCount(); i++) {
            EntityId id = journal.spawnedIdAt(i);
            DynamicWorldSnapshot.EntityState state = stateLookup.apply(id);
            // Ids whose lookup returns null are skipped. A repeated id replaces its state but
            // keeps its original eviction position.
            if (state != null) pending.put(id, state);
        }
        while (pending.size() > MAX_PENDING_SPAWNS) {
            EntityId oldest = pending.keySet().iterator().next();
            pending.remove(oldest);
        }
    }

    /** Adds pending spawns not already present in the given list, then clears them. */
    List<DynamicWorldSnapshot.EntityState> complete(List<DynamicWorldSnapshot.EntityState> current) {
        List<DynamicWorldSnapshot.EntityState> merged = new ArrayList<>(
                current == null ? List.of() : current);
        HashSet<EntityId> present = new HashSet<>();
        for (DynamicWorldSnapshot.EntityState state : merged) present.add(state.entityId());
        // Entries already in the list win; pending ones are appended after them in capture order.
        for (Map.Entry<EntityId, DynamicWorldSnapshot.EntityState> entry : pending.entrySet()) {
            if (!present.contains(entry.getKey())) merged.add(entry.getValue());
        }
        pending.clear();
        return merged;
    }

    int pendingCount() { return pending.size(); }
    void clear() { pending.clear(); }
}
