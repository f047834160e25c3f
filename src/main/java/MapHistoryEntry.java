/*
 * Holds one map history entry (name, depth, risk, reward, completion) and converts it into a
 * MAP_HISTORY entity for multiplayer snapshots.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

class MapHistoryEntry {
    /**
     * Entity ids are this base plus entryId, so distinct entryIds give distinct ids.
     */
    private static final long NETWORK_ID_BASE = 5_200_000_000_000_000L;

    final String name;
    final int depth;
    final int risk;
    final int reward;
    /**
     * The only mutable field; it feeds both the state flags and the last presentation value.
     */
    boolean completed;

    MapHistoryEntry(String name, int depth, int risk, int reward, boolean completed) {
        this.name = name;
        this.depth = depth;
        this.risk = risk;
        this.reward = reward;
        this.completed = completed;
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int entryId) {
        // Names are cut to 96 characters; name must be non-null.
        String compactName = name.substring(0, Math.min(96, name.length()));
        var presentation = new DynamicWorldSnapshot.EntityPresentation(compactName,
                Integer.toString(reward), "HISTORY", "progression", "map", "default", -1, -1,
                depth, risk, 1, 1, 0, -1, -1, completed ? 1 : 0);
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + entryId),
                DynamicWorldSnapshot.Kind.MAP_HISTORY,
                Integer.toString(entryId), 0L, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, completed ? 1 : 0, presentation);
    }
}
