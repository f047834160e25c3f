/*
 * Gives each source object an EntityId that stays the same across capture passes, and drops
 * objects that a pass skips. A pass is beginCapture, then assign for each object, then endCapture;
 * the shared captureRevision marks which entries that pass touched. Objects are keyed by
 * reference, so two equal but distinct objects get separate ids.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.util.IdentityHashMap;
import java.util.Map;

/** Assigns one stable identity to each live source object captured by the network boundary. */
final class ReplicatedEntityIdentityService {
    private static final long ID_BASE = 4_000_000_000_000_000L;
    private final Map<Object, Entry> identities = new IdentityHashMap<>();
    private long nextValue;
    private long captureRevision;

    void beginCapture() {
        captureRevision++;
    }

    DynamicWorldSnapshot.EntityState assign(Object source, DynamicWorldSnapshot.EntityState state) {
        if (source == null || state == null) {
            throw new IllegalArgumentException("replicated object and state are required");
        }
        Entry entry = identities.get(source);
        if (entry == null) {
            // Pre-increment makes the first id ID_BASE + 1, then ID_BASE + 2; ids are not reused
            // until clear resets the counter.
            entry = new Entry(new EntityId(ID_BASE + ++nextValue), captureRevision);
            identities.put(source, entry);
        } else {
            entry.seenRevision = captureRevision;
        }
        return new DynamicWorldSnapshot.EntityState(entry.id, state.kind(),
                state.typeId(), state.ownerPlayerId(), state.x(), state.y(), state.velocityX(), state.velocityY(),
                state.radius(), state.rotation(), state.health(), state.maxHealth(), state.flags(), state.presentation());
    }

    void endCapture() {
        // An object absent from this pass loses its entry, so if it appears again later it gets a
        // new id.
        identities.values().removeIf(entry -> entry.seenRevision != captureRevision);
    }

    void clear() {
        identities.clear();
        nextValue = 0L;
        captureRevision = 0L;
    }

    private static final class Entry {
        final EntityId id;
        long seenRevision;

        Entry(EntityId id, long seenRevision) {
            this.id = id;
            this.seenRevision = seenRevision;
        }
    }
}
